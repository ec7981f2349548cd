/*
 * Stores a text mesh entry in the shared memory cache's text map. It uses the entry's layerData
 * with its lod applied, or decodes the raw data with the entry's bounds and lod when layerData is
 * null. Success is reported with a null error.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.mapdata.TextMeshEntry
import com.brisavik.knsdk.cache.MemoryCache

internal class StoreTextTask(
    private val request: TextMeshEntry,
    private val callback: ((KNError?) -> Unit)?
) {
    suspend fun execute() {
        // The decode flag is false only when the key's second character is '8'. A key of fewer
        // than two characters makes substring throw before anything is stored.
        MemoryCache.store(
            cache = MeshCacheStore.memoryCache,
            id = request.id,
            cacheMap = MeshCacheStore.memoryCache.textCaches,
            key = request.key,
            data = request.layerData?.apply { lod = request.lod } ?: MeshCacheStore.decodeMeshData(
                    bytes = request.data,
                    meshMBR = request.bounds!!,
                    color = request.key.substring(1, 2).contains("8").not(),
                    index = request.lod
                ),
            type = KNQueryFilter.QueryType.TEXT
        )
        callback?.invoke(null)
    }
}
