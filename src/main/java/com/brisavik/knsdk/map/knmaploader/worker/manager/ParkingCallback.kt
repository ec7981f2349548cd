/*
 * Answer of the resource check of the first parking lot mesh of a list: the mesh is downloaded,
 * parsed and stored (a failed one leaves the query filter), then the list goes on without it.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.mapdata.ParkingItem

internal class ParkingCallback(
    private val parkingItem: ParkingItem,
    private val parkingItems: ArrayList<ParkingItem>,
    private val loader: MapDataLoader,
    private val callID: String,
    private val callback: ((KNError?) -> Unit)?,
    private val owner: MapResourceManager,
    private val url: String
) : (KNError?, String?, String?) -> Unit {
    override fun invoke(error: KNError?, dataUrl: String?, md5: String?) {
        fetchItem(parkingItem, error, dataUrl, md5, loader, callID, false, {
            KNQueryFilter.removeEntry(KNQueryFilter.QueryType.PARKING, parkingItem.id, parkingItem.key, true)
            parkingItems.remove(parkingItem)
            loader.loadParkingLots(parkingItems, callID, callback)
        }) {
            StoreParkingMeshTask(parkingItem) {
                parkingItems.remove(parkingItem)
                loader.loadParkingLots(parkingItems, callID, callback)
            }.execute()
        }
    }
}
