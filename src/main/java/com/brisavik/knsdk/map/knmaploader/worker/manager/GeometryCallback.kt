/*
 * Answer of the resource check of one geometry mesh of a batch: the mesh is downloaded, stored and
 * marked DONE (a failed one leaves the query filter), then the batch's end callback counts it.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.mapdata.GeoMeshEntry
import kotlin.jvm.internal.Ref

internal class GeometryCallback(
    private val responseTime: Ref.LongRef,
    private val prevTime: Ref.LongRef,
    private val geoItem: GeoMeshEntry,
    private val url: String,
    private val callID: String,
    private val useCache: Boolean,
    private val owner: MapResourceManager,
    private val mapDataLoader: MapDataLoader,
    private val loadedMeshEndCallback: (KNError?) -> Unit,
    private val finishTime: Ref.LongRef
) : (KNError?, String?, String?) -> Unit {
    override fun invoke(error: KNError?, dataUrl: String?, md5: String?) {
        responseTime.element = System.currentTimeMillis()
        fetchItem(geoItem, error, dataUrl, md5, mapDataLoader, callID, useCache, { err ->
            KNQueryFilter.removeEntry(KNQueryFilter.QueryType.GEO, geoItem.id, geoItem.key, true)
            loadedMeshEndCallback(err)
        }) {
            StoreGeoMeshTask(geoItem) { err ->
                KNQueryFilter.storeStep(KNQueryFilter.QueryType.GEO, geoItem.id, geoItem.key, KNQueryFilter.QueryStep.DONE)
                finishTime.element = System.currentTimeMillis()
                loadedMeshEndCallback(err)
            }.execute()
        }
    }
}
