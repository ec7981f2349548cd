/*
 * Mirrors LRU eviction into the map shared with KNMeshCache: when size pressure pushes an integer
 * key out, the EXTRA_AUTO_NIGHT mesh name stored for that key is passed to the optional callback
 * and then removed.
 */
package com.brisavik.knsdk.map.knmaploader.cache

import android.util.LruCache
import com.brisavik.knsdk.map.knmaploader.cache.KNMeshCache.KNMeshCacheType

internal class ExtraAutoNightEvictionCache(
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
        // An explicit remove() or a replacing put() arrives with evicted false and leaves the
        // shared map alone.
        if (evicted) {
            cache.cache[key]
                ?.get(KNMeshCacheType.EXTRA_AUTO_NIGHT)
                ?.let { meshName ->
                    callback?.invoke(KNMeshCacheType.EXTRA_AUTO_NIGHT, meshName)
                }
            cache.cache[key]?.remove(KNMeshCacheType.EXTRA_AUTO_NIGHT)
            if (cache.cache[key].isNullOrEmpty()) cache.cache.remove(key)
        }
    }
}
