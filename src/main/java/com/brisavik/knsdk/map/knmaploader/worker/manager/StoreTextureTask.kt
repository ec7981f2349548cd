/*
 * Builds an icon from a POI icon item's image data and stores it in the shared memory cache's
 * texture map under the item's id and key.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.mapdata.PoiIconItem
import com.brisavik.knsdk.cache.MemoryCache

internal class StoreTextureTask (
    private val request: PoiIconItem,
    private val callback: (KNError?) -> Unit
){
    suspend fun execute() {
        MemoryCache.store(
            cache = MeshCacheStore.memoryCache,
            id = request.id,
            cacheMap = MeshCacheStore.memoryCache.textureCaches,
            key = request.key,
            data = MeshCacheStore.createIconFromTag(data = request.data, tag = request),
            type = KNQueryFilter.QueryType.TEXTURE
        )
        // The callback is not nullable here, so completion is always reported once store returns
        // without throwing.
        callback(null)
    }
}
