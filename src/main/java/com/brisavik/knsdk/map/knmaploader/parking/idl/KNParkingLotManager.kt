/*
 * Gives callers one entry point for parking lot data by passing each request on to the SDK's
 * current map controller. The results come back through the caller's callbacks. Each area state
 * request also carries identityHash so that the controller can tell which manager sent it.
 */
package com.brisavik.knsdk.map.knmaploader.parking.idl

import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.map.knmaploader.parking.settings.deliver.KNMapParkingLot
import com.brisavik.knsdk.map.knmaploader.parking.settings.deliver.KNParkingLotMetaData
import java.util.Date

class KNParkingLotManager {

    // Identifies this manager as the requester of area state updates
    val identityHash = System.identityHashCode(this)

    var metaDatas = arrayListOf<KNParkingLotMetaData>()

    /**
     * If the map manager or its controller is absent, complete is called at once with null, so the
     * caller always gets a reply.
     */
    fun requestParkingLot(parkingLotId: Int, complete: (KNMapParkingLot?) -> Unit) {
        if (KNSDK.mapManager == null || KNSDK.mapManager?.mapController == null)
            complete(null)
        else
            KNSDK.mapManager?.mapController?.requestParkingLot(parkingLotId, complete)
    }

    /**
     * If the map manager or controller is absent, the safe-call chain skips the request entirely
     * and complete is never invoked.
     */
    fun requestParkingLotFloorAreaStates(parkingLotId: Int, floorName: String, complete: (Map<String, Boolean>, Date) -> Unit) {
        KNSDK.mapManager?.mapController?.requestParkingLotFloorAreaStates(parkingLotId, floorName, identityHash, complete)
    }

    /**
     * Works like the single-floor request, but for a list of floors with one callback. It is
     * likewise silently skipped when there is no controller.
     */
    fun requestParkingLotFloorsAreaStates(parkingLotId: Int, floorNames: List<String>, complete: (Map<String, Map<String, Boolean>>, Date) -> Unit) {
        KNSDK.mapManager?.mapController?.requestParkingLotFloorsAreaStates(parkingLotId, floorNames, identityHash, complete)
    }
}
