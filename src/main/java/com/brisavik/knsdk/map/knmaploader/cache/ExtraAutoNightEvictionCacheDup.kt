/*
 * On LRU eviction of an integer key, reports and deletes that key's EXTRA_AUTO_NIGHT mesh name in
 * KNMeshCache's shared map; the LruCache value itself is never consulted.
 */
package com.brisavik.knsdk.map.knmaploader.cache

import android.util.LruCache
import com.brisavik.knsdk.map.knmaploader.cache.KNMeshCache.KNMeshCacheType

internal class ExtraAutoNightEvictionCacheDup(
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
                ?.get(KNMeshCacheType.EXTRA_AUTO_NIGHT)
                ?.let { meshName ->
                    callback?.invoke(KNMeshCacheType.EXTRA_AUTO_NIGHT, meshName)
                }
            cache.cache[key]?.remove(KNMeshCacheType.EXTRA_AUTO_NIGHT)
            // Prunes emptied keys: if key 7 held only EXTRA_AUTO_NIGHT it leaves the shared map,
            // otherwise it stays.
            if (cache.cache[key].isNullOrEmpty()) cache.cache.remove(key)
        }
    }
}
