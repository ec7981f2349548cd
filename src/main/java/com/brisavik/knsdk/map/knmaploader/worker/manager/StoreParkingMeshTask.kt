/*
 * Parses a parking item's raw data into a mesh and stores it in the shared memory cache's parking
 * map under the item's id and key. It then reports success.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.mapdata.ParkingItem
import com.brisavik.knsdk.cache.MemoryCache

internal class StoreParkingMeshTask(
    private val request: ParkingItem,
    private val callback: ((KNError?) -> Unit)?
) {
    suspend fun execute() {
        // The callback runs only after store returns, so if parsing or storing throws, it is never
        // called.
        MemoryCache.store(
            cache = MeshCacheStore.memoryCache,
            id = request.id,
            cacheMap = MeshCacheStore.memoryCache.parkingCaches,
            key = request.key,
            data = MeshCacheStore.decodeParkingMesh(index = request.type, bytes = request.data),
            type = KNQueryFilter.QueryType.PARKING
        )
        callback?.invoke(null)
    }
}
