/*
 * Completion handler for a single geometry item. It marks the mesh DONE, then calls loadGeometry
 * with the rest of the queue, or calls the caller's callback with null once the queue is empty.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.mapdata.GeoMeshEntry
import java.util.Queue

class GeoItemCallback(
    private val geoItem: GeoMeshEntry,
    private val queue: Queue<GeoMeshEntry>,
    private val loader: MapDataLoader,
    private val callId: String,
    private val useCache: Boolean,
    private val callback: ((KNError?) -> Unit)?
) : (KNError?) -> Unit {
    override fun invoke(error: KNError?) {
        // DONE replaces REQUEST, so a later non-cache load will not skip this mesh on the REQUEST
        // check.
        KNQueryFilter.storeStep(
            KNQueryFilter.QueryType.GEO,
            geoItem.id,
            geoItem.key,
            KNQueryFilter.QueryStep.DONE
        )

        if (queue.isNotEmpty())
            loader.loadGeometry(queue, callId, useCache, callback)
        else
            callback?.invoke(null)
    }
}
