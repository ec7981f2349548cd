/*
 * One floor of a parking lot: its index (below 0 underground), the ref index its mesh is kept
 * under, its name and the areas found on it by id.
 */
package com.brisavik.knsdk.layer

import com.brisavik.knsdk.map.KNMapParkingLotArea

class ParkingFloor(val floorIdx: Float, val refIdx: Int, val name: String) {
    val areas = HashMap<String, KNMapParkingLotArea>()
}
