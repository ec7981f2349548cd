/*
 * Mirrors evictions from this LRU into KNMeshCache's shared map for the EXTRA_SUB_NIGHT type: the
 * evicted key's mesh name goes to the callback and is then deleted.
 */
package com.brisavik.knsdk.map.knmaploader.cache

import android.util.LruCache
import com.brisavik.knsdk.map.knmaploader.cache.KNMeshCache.KNMeshCacheType

internal class ExtraSubNightEvictionCache(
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
                ?.get(KNMeshCacheType.EXTRA_SUB_NIGHT)
                ?.let { meshName ->
                    callback?.invoke(KNMeshCacheType.EXTRA_SUB_NIGHT, meshName)
                }
            // Only this type is removed. For example, a key holding both EXTRA_SUB_NIGHT and
            // SUB_DAY keeps SUB_DAY.
            cache.cache[key]?.remove(KNMeshCacheType.EXTRA_SUB_NIGHT)
            if (cache.cache[key].isNullOrEmpty()) cache.cache.remove(key)
        }
    }
}
