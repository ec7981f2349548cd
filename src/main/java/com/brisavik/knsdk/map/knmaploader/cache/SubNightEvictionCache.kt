/*
 * When this LRU evicts an integer key, reports the SUB_NIGHT mesh name KNMeshCache holds for it
 * through the optional callback, then drops that name and any key left empty.
 */
package com.brisavik.knsdk.map.knmaploader.cache

import android.util.LruCache
import com.brisavik.knsdk.map.knmaploader.cache.KNMeshCache.KNMeshCacheType

internal class SubNightEvictionCache(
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
            // The lookup happens before removal. If the order were reversed, the name would
            // already be gone and the callback would never fire.
            cache.cache[key]
                ?.get(KNMeshCacheType.SUB_NIGHT)
                ?.let { meshName ->
                    callback?.invoke(KNMeshCacheType.SUB_NIGHT, meshName)
                }
            cache.cache[key]?.remove(KNMeshCacheType.SUB_NIGHT)
            if (cache.cache[key].isNullOrEmpty()) cache.cache.remove(key)
        }
    }
}
