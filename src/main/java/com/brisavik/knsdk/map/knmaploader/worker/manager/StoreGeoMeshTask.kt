/*
 * Puts a geo mesh entry into the shared memory cache's geo map. It reuses layer data that is
 * already decoded and decodes the raw tile only when layerData is null. It then signals success
 * with a null error.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.mapdata.GeoMeshEntry
import com.brisavik.knsdk.cache.MemoryCache

internal class StoreGeoMeshTask(
    private val request: GeoMeshEntry,
    private val callback: ((KNError?) -> Unit)?
) {
    suspend fun execute() {
        // Reused layerData has its lod overwritten in place. The decode flag is false only when
        // the key's second character is '8', and a key shorter than two characters makes substring
        // throw.
        MemoryCache.store(
            cache = MeshCacheStore.memoryCache,
            id = request.id,
            cacheMap = MeshCacheStore.memoryCache.geoCaches,
            key = request.key,
            data = request.layerData?.apply { lod = request.lod } ?: MeshCacheStore.decodeRouteMesh(
                    bytes = request.data,
                    meshMBR = request.bounds!!,
                    color = request.key.substring(1, 2).contains("8").not(),
                    index = request.lod
                ),
            type = KNQueryFilter.QueryType.GEO
        )
        callback?.invoke(null)
    }
}
