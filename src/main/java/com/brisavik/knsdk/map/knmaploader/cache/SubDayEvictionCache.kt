/*
 * Removes a key's SUB_DAY mesh name from KNMeshCache's shared map whenever size pressure evicts
 * that integer key from this LRU, telling the callback which name went.
 */
package com.brisavik.knsdk.map.knmaploader.cache

import android.util.LruCache
import com.brisavik.knsdk.map.knmaploader.cache.KNMeshCache.KNMeshCacheType

/**
 * Only the keys and maxSize matter here. Stored values are ignored, and with the default sizeOf
 * each key counts as one.
 */
internal class SubDayEvictionCache(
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
                ?.get(KNMeshCacheType.SUB_DAY)
                ?.let { meshName ->
                    callback?.invoke(KNMeshCacheType.SUB_DAY, meshName)
                }
            cache.cache[key]?.remove(KNMeshCacheType.SUB_DAY)
            if (cache.cache[key].isNullOrEmpty()) cache.cache.remove(key)
        }
    }
}
