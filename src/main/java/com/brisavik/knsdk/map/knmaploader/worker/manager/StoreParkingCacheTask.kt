/*
 * Caches a parking item in the shared memory cache's parking map. It prefers the item's existing
 * layerSet and parses the raw data only when that is null, then calls back with no error.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.mapdata.ParkingItem
import com.brisavik.knsdk.cache.MemoryCache

internal class StoreParkingCacheTask(
    private val request: ParkingItem,
    private val callback: ((KNError?) -> Unit)?
) {
    suspend fun execute() {
        // A supplied layerSet is stored as it is, with no lod or other field changed. Nothing is
        // parsed in that case.
        MemoryCache.store(
            cache = MeshCacheStore.memoryCache,
            id = request.id,
            cacheMap = MeshCacheStore.memoryCache.parkingCaches,
            key = request.key,
            data = request.layerSet
                ?: MeshCacheStore.decodeParkingMesh(
                    index = request.type,
                    bytes = request.data
                ),
            type = KNQueryFilter.QueryType.PARKING
        )
        callback?.invoke(null)
    }
}
