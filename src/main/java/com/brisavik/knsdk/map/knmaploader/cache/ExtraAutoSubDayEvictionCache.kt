/*
 * Ties an LRU of integer keys to KNMeshCache's shared map, and on eviction clears only the
 * EXTRA_AUTO_SUB_DAY entry.
 */
package com.brisavik.knsdk.map.knmaploader.cache

import android.util.LruCache
import com.brisavik.knsdk.map.knmaploader.cache.KNMeshCache.KNMeshCacheType

internal class ExtraAutoSubDayEvictionCache(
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
            // The name is read before removal so it is still there. With no name for this type the
            // callback is skipped, but removal still runs.
            cache.cache[key]
                ?.get(KNMeshCacheType.EXTRA_AUTO_SUB_DAY)
                ?.let { meshName ->
                    callback?.invoke(KNMeshCacheType.EXTRA_AUTO_SUB_DAY, meshName)
                }
            cache.cache[key]?.remove(KNMeshCacheType.EXTRA_AUTO_SUB_DAY)
            if (cache.cache[key].isNullOrEmpty()) cache.cache.remove(key)
        }
    }
}
