/*
 * Listens for LRU evictions of integer keys and removes the matching EXTRA_MAIN_NIGHT mesh name
 * from KNMeshCache's shared map, reporting it to the callback first.
 */
package com.brisavik.knsdk.map.knmaploader.cache

import android.util.LruCache
import com.brisavik.knsdk.map.knmaploader.cache.KNMeshCache.KNMeshCacheType

internal class ExtraMainNightEvictionCache(
    maxSize: Int,
    private val cache: KNMeshCache,
    private val callback: ((type: KNMeshCacheType, meshName: String) -> Unit)?
) : LruCache<Int, Any?>(maxSize) {

    override fun entryRemoved(
        evicted: Boolean,
        key: Int,
        oldValue: Any?,
        newValue: Any?
    ) {
        super.entryRemoved(evicted, key, oldValue, newValue)
        if (evicted) {
            cache.cache[key]
                ?.get(KNMeshCacheType.EXTRA_MAIN_NIGHT)
                ?.let { meshName ->
                    callback?.invoke(KNMeshCacheType.EXTRA_MAIN_NIGHT, meshName)
                }
            // Runs even when the callback is null or no name was stored, so this type's slot is
            // cleared after every eviction.
            cache.cache[key]?.remove(KNMeshCacheType.EXTRA_MAIN_NIGHT)
            if (cache.cache[key].isNullOrEmpty()) cache.cache.remove(key)
        }
    }
}
