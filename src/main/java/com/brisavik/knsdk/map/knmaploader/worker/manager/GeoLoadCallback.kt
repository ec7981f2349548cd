/*
 * Answer of the resource check of one geometry mesh of a queue: the mesh is downloaded and stored,
 * and GeoItemCallback goes on with the queue. A mesh that fails leaves the query filter, so a later
 * load asks for it again, and the queue goes on without it.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.mapdata.GeoMeshEntry
import java.util.Queue
import kotlin.jvm.internal.Ref

internal class GeoLoadCallback(
    private val responseTime: Ref.LongRef,
    private val prevTime: Ref.LongRef,
    private val geoItem: GeoMeshEntry,
    private val url: String,
    private val callID: String,
    private val useCache: Boolean,
    private val owner: MapResourceManager,
    private val mapDataLoader: MapDataLoader,
    private val geoItems: Queue<GeoMeshEntry>,
    private val callback: ((KNError?) -> Unit)?,
    private val finishTime: Ref.LongRef
) : (KNError?, String?, String?) -> Unit {
    override fun invoke(error: KNError?, dataUrl: String?, md5: String?) {
        responseTime.element = System.currentTimeMillis()
        fetchItem(geoItem, error, dataUrl, md5, mapDataLoader, callID, useCache, { err ->
            KNQueryFilter.removeEntry(KNQueryFilter.QueryType.GEO, geoItem.id, geoItem.key, true)
            if (geoItems.isNotEmpty()) mapDataLoader.loadGeometry(geoItems, callID, useCache, callback)
            else callback?.invoke(err)
        }) {
            StoreGeoMeshTask(geoItem, GeoItemCallback(geoItem, geoItems, mapDataLoader, callID, useCache, callback)).execute()
            finishTime.element = System.currentTimeMillis()
        }
    }
}
