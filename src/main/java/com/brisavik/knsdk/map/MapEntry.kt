/*
 * A parking lot of the map data: id, name, bounds, outline and floors.
 */
package com.brisavik.knsdk.map

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.layer.ParkingFloor

class MapEntry(
    val id: Int,
    val name: String,
    val bounds: MBR,
    val outline: List<FloatPoint>,
    val floors: List<ParkingFloor>
)
