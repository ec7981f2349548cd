package com.brisavik.knsdk.display

import com.brisavik.knsdk.cache.CacheSettings
import com.brisavik.knsdk.map.knmaploader.parking.settings.deliver.KNMapParkingLot
import java.util.Date

/**
 * The map data side the download manager reports to (its local map store, if it has one) and the
 * parking lot manager asks: a provider without parking lots answers a lot request with null and
 * leaves floor state requests unanswered.
 */
interface MapController {
    fun cacheSettings(): CacheSettings?

    fun requestParkingLot(parkingLotId: Int, complete: (KNMapParkingLot?) -> Unit) {
        complete(null)
    }

    fun requestParkingLotFloorAreaStates(
        parkingLotId: Int,
        floorName: String,
        type: Int,
        complete: (status: Map<String, Boolean>, time: Date) -> Unit
    ) {
    }

    fun requestParkingLotFloorsAreaStates(
        parkingLotId: Int,
        floorNames: List<String>,
        type: Int,
        complete: (status: Map<String, Map<String, Boolean>>, time: Date) -> Unit
    ) {
    }
}
