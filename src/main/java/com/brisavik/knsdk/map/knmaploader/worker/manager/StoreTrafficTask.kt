/*
 * Stores a traffic item in the shared memory cache's traffic map. When no layerData is supplied,
 * it decodes route mesh data with the item's bounds and colour picker, then reports success.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.mapdata.TrafficItem
import com.brisavik.knsdk.mesh.TrafficMesh
import com.brisavik.knsdk.cache.MemoryCache

internal class StoreTrafficTask(
    private val request: TrafficItem,
    private val callback: ((KNError?) -> Unit)?
) {
    suspend fun execute() {
        // Here apply wraps the whole elvis expression, so the item's lod is set on freshly decoded
        // data as well as on reused layerData.
        MemoryCache.store(
            cache = MeshCacheStore.memoryCache,
            id = request.id,
            cacheMap = MeshCacheStore.memoryCache.trafficCaches,
            key = request.key,
            data = (request.layerData as? TrafficMesh ?: MeshCacheStore.decodeMeshTile(
                    data = request.data,
                    meshMBR = request.bounds!!,
                    palette = request.color!!
                )).apply { lod = request.lod },
            type = KNQueryFilter.QueryType.TRAFFIC
        )
        callback?.invoke(null)
    }
}
