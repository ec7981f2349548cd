/*
 * On eviction of an integer key from this LRU, hands the MAIN_NIGHT mesh name recorded in
 * KNMeshCache's shared map to the callback and deletes it there.
 */
package com.brisavik.knsdk.map.knmaploader.cache

import android.util.LruCache
import com.brisavik.knsdk.map.knmaploader.cache.KNMeshCache.KNMeshCacheType

internal class MainNightEvictionCache(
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
        // Evictions come from size pressure, for example after put() or trimToSize(). An explicit
        // remove() passes false and skips this cleanup.
        if (evicted) {
            cache.cache[key]
                ?.get(KNMeshCacheType.MAIN_NIGHT)
                ?.let { meshName ->
                    callback?.invoke(KNMeshCacheType.MAIN_NIGHT, meshName)
                }
            cache.cache[key]?.remove(KNMeshCacheType.MAIN_NIGHT)
            if (cache.cache[key].isNullOrEmpty()) cache.cache.remove(key)
        }
    }
}
