/*
 * Receives the parking lots the map has in focus, with the map view that shows them.
 */
package com.brisavik.knsdk.map.knmaploader.parking.idl

import com.brisavik.knsdk.map.knmaploader.parking.settings.deliver.KNMapParkingLot
import com.brisavik.knsdk.map.knmapview.KNMapView

interface KNMapParkingLotReceiver {
    fun onReceiveFocusedParkingLots(mapView: KNMapView?, parkingLotInfos: List<KNMapParkingLot>)
}
