/*
 * Describes one parking-lot floor: underground flag, name, areas keyed by string, plus two
 * internal index fields.
 */
package com.brisavik.knsdk.map.knmaploader.parking.settings.deliver

import com.brisavik.knsdk.map.KNMapParkingLotArea

data class KNMapParkingLotFloor(var isUnderGround: Boolean, var floorName: String, var areas: HashMap<String, KNMapParkingLotArea>) {
    internal var floorIdx = 0f

    internal var refIdx = 0
}
