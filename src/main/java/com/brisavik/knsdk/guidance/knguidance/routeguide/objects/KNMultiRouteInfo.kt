/*
 * An alternative route's difference from the guided one, shown on the map at the point where
 * they part: the turn there and how much longer (positive) or shorter it is in seconds, metres
 * and won.
 */
package com.brisavik.knsdk.guidance.knguidance.routeguide.objects

import com.brisavik.knsdk.guidance.knguidance.common.KNLocation

class KNMultiRouteInfo(
    val fromLocation: KNLocation,
    val direction: KNDirection,
    val timeGap: Int,
    val distGap: Int,
    val costGap: Int,
)
