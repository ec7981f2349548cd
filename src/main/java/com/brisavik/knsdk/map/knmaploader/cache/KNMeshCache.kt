/*
 * Which mesh names each integer mesh key holds per display type (main/sub/auto maps, day and night,
 * and their extra layers), with an LRU per type bounding how many keys a type keeps. When a type's
 * LRU evicts a key, its eviction cache drops that key's name of the type from [cache] and tells the
 * callback which name went.
 */
package com.brisavik.knsdk.map.knmaploader.cache

import android.util.LruCache

internal class KNMeshCache(maxSize: Int, callback: ((type: KNMeshCacheType, meshName: String) -> Unit)?) {
    enum class KNMeshCacheType(val value: Int) {
        MAIN_DAY(0),
        MAIN_NIGHT(1),
        SUB_DAY(2),
        SUB_NIGHT(3),
        AUTO_DAY(4),
        AUTO_NIGHT(5),
        AUTO_SUB_DAY(6),
        AUTO_SUB_NIGHT(7),
        EXTRA_MAIN_DAY(8),
        EXTRA_MAIN_NIGHT(9),
        EXTRA_SUB_DAY(10),
        EXTRA_SUB_NIGHT(11),
        EXTRA_AUTO_NIGHT(12),
        EXTRA_AUTO_SUB_DAY(13)
    }

    val cache = HashMap<Int, HashMap<KNMeshCacheType, String>>()

    private val lrus: Map<KNMeshCacheType, LruCache<Int, Any?>> = mapOf(
        KNMeshCacheType.MAIN_DAY to TypeEvictionCache(maxSize, KNMeshCacheType.MAIN_DAY, callback),
        KNMeshCacheType.MAIN_NIGHT to MainNightEvictionCache(maxSize, this, callback),
        KNMeshCacheType.SUB_DAY to SubDayEvictionCache(maxSize, this, callback),
        KNMeshCacheType.SUB_NIGHT to SubNightEvictionCache(maxSize, this, callback),
        KNMeshCacheType.AUTO_DAY to TypeEvictionCache(maxSize, KNMeshCacheType.AUTO_DAY, callback),
        KNMeshCacheType.AUTO_NIGHT to TypeEvictionCache(maxSize, KNMeshCacheType.AUTO_NIGHT, callback),
        KNMeshCacheType.AUTO_SUB_DAY to TypeEvictionCache(maxSize, KNMeshCacheType.AUTO_SUB_DAY, callback),
        KNMeshCacheType.AUTO_SUB_NIGHT to TypeEvictionCache(maxSize, KNMeshCacheType.AUTO_SUB_NIGHT, callback),
        KNMeshCacheType.EXTRA_MAIN_DAY to ExtraMainDayEvictionCache(maxSize, this, callback),
        KNMeshCacheType.EXTRA_MAIN_NIGHT to ExtraMainNightEvictionCache(maxSize, this, callback),
        KNMeshCacheType.EXTRA_SUB_DAY to ExtraSubDayEvictionCache(maxSize, this, callback),
        KNMeshCacheType.EXTRA_SUB_NIGHT to ExtraSubNightEvictionCache(maxSize, this, callback),
        KNMeshCacheType.EXTRA_AUTO_NIGHT to ExtraAutoNightEvictionCache(maxSize, this, callback),
        KNMeshCacheType.EXTRA_AUTO_SUB_DAY to ExtraAutoSubDayEvictionCache(maxSize, this, callback),
    )

    /** The LRU of a type with no eviction cache of its own: drops and reports an evicted key's [type] name. */
    private inner class TypeEvictionCache(
        maxSize: Int,
        private val type: KNMeshCacheType,
        private val callback: ((type: KNMeshCacheType, meshName: String) -> Unit)?
    ) : LruCache<Int, Any?>(maxSize) {
        override fun entryRemoved(evicted: Boolean, key: Int, oldValue: Any?, newValue: Any?) {
            if (!evicted) return
            cache[key]?.remove(type)?.let { callback?.invoke(type, it) }
            if (cache[key].isNullOrEmpty()) cache.remove(key)
        }
    }

    /** Records that [key] holds [meshName] for [type]; the type's LRU may evict its oldest key. */
    @Synchronized
    fun put(type: KNMeshCacheType, key: Int, meshName: String) {
        cache.getOrPut(key) { HashMap() }[type] = meshName
        lrus[type]?.put(key, meshName)
    }
}
