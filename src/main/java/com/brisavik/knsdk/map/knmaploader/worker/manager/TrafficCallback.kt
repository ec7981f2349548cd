/*
 * Answer of the resource check of the first traffic mesh of a list: the link states are
 * downloaded and stored (a failed mesh leaves the query filter), then the list goes on without it.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.mapdata.TrafficItem

internal class TrafficCallback(
    private val trafficItem: TrafficItem,
    private val trafficItems: ArrayList<TrafficItem>,
    private val loader: MapDataLoader,
    private val callID: String,
    private val callback: ((KNError?) -> Unit)?,
    private val url: String,
    private val owner: MapResourceManager
) : (KNError?, String?, String?) -> Unit {
    override fun invoke(error: KNError?, dataUrl: String?, md5: String?) {
        fetchItem(trafficItem, error, dataUrl, md5, loader, callID, false, {
            KNQueryFilter.removeEntry(KNQueryFilter.QueryType.TRAFFIC, trafficItem.id, trafficItem.key, true)
            trafficItems.remove(trafficItem)
            loader.loadTrafficMeshes(trafficItems, callID, callback)
        }) {
            StoreTrafficTask(trafficItem) {
                trafficItems.remove(trafficItem)
                loader.loadTrafficMeshes(trafficItems, callID, callback)
            }.execute()
        }
    }
}
