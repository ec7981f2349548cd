/*
 * Keeps KNMeshCache's shared map in step with this LRU: an integer key pushed out by size pressure
 * has its EXTRA_MAIN_DAY mesh name handed to the optional callback, then deleted.
 */
package com.brisavik.knsdk.map.knmaploader.cache

import android.util.LruCache
import com.brisavik.knsdk.map.knmaploader.cache.KNMeshCache.KNMeshCacheType

internal class ExtraMainDayEvictionCache(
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
        // The base hook in androidx LruCache is empty, so calling it first changes nothing.
        super.entryRemoved(evicted, key, oldValue, newValue)
        if (evicted) {
            cache.cache[key]
                ?.get(KNMeshCacheType.EXTRA_MAIN_DAY)
                ?.let { meshName ->
                    callback?.invoke(KNMeshCacheType.EXTRA_MAIN_DAY, meshName)
                }
            cache.cache[key]?.remove(KNMeshCacheType.EXTRA_MAIN_DAY)
            if (cache.cache[key].isNullOrEmpty()) cache.cache.remove(key)
        }
    }
}
