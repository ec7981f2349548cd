/*
 * Lane guidance at a route location: one KNLane_LaneInfo a lane, from left to right.
 */
package com.brisavik.knsdk.guidance.knguidance.routeguide.objects

import com.brisavik.knsdk.guidance.knguidance.common.KNLocation

/**
 * One lane: turnType picks img_lane_<turnType>_*, pocketType > 0 is a pocket lane, busType > 0 a
 * bus lane, facilityType 1 an overpass and 2 an underpass, highlightType > 0 a lane to take,
 * suggest > 0 a suggested lane, colorType >= 0 a coloured (road paint) lane, else -1.
 */
data class KNLane_LaneInfo(
    val turnType: Int,
    val pocketType: Int = 0,
    val busType: Int = 0,
    val facilityType: Int = 0,
    val highlightType: Int = 0,
    val suggest: Int = 0,
    val colorType: Int = -1
)

data class KNLane(val location: KNLocation, val laneInfos: List<KNLane_LaneInfo>?)
