/*
 * Couples this LRU's integer keys to KNMeshCache's shared map: evicting a key reports its
 * EXTRA_SUB_DAY mesh name to the optional callback and removes that one entry.
 */
package com.brisavik.knsdk.map.knmaploader.cache

import android.util.LruCache
import com.brisavik.knsdk.map.knmaploader.cache.KNMeshCache.KNMeshCacheType

internal class ExtraSubDayEvictionCache(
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
                ?.get(KNMeshCacheType.EXTRA_SUB_DAY)
                ?.let { meshName ->
                    callback?.invoke(KNMeshCacheType.EXTRA_SUB_DAY, meshName)
                }
            cache.cache[key]?.remove(KNMeshCacheType.EXTRA_SUB_DAY)
            // Keeps keys with no types left from lingering in the shared map, for example a key
            // whose last entry was EXTRA_SUB_DAY.
            if (cache.cache[key].isNullOrEmpty()) cache.cache.remove(key)
        }
    }
}
