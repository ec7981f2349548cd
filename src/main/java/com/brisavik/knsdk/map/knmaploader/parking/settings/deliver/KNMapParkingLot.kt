/*
 * One parking lot as the SDK hands it out: its name, id, outline (map points) and its floors.
 */
package com.brisavik.knsdk.map.knmaploader.parking.settings.deliver

import com.brisavik.knsdk.common.util.FloatPoint

data class KNMapParkingLot(
    val name: String,
    val id: Int,
    val outline: List<FloatPoint>,
    val floors: List<KNMapParkingLotFloor>
)
