/*
 * Checks KNMeshCache eviction. Each type keeps at most the given number of keys, and its oldest
 * key is dropped and reported to the callback as a type and name pair. An outer key stays in the
 * cache while another type still holds a name under it.
 */
package com.brisavik.knsdk.map

import com.brisavik.knsdk.map.knmaploader.cache.KNMeshCache
import com.brisavik.knsdk.map.knmaploader.cache.KNMeshCache.KNMeshCacheType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KNMeshCacheTest {
    @Test
    fun aTypesOldestKeyIsEvictedAndItsNameDroppedWhileOtherTypesKeepTheKey() {
        val evicted = ArrayList<Pair<KNMeshCacheType, String>>()
        val meshCache = KNMeshCache(2) { type, name -> evicted.add(type to name) }
        meshCache.put(KNMeshCacheType.SUB_DAY, 1, "sub-1")
        meshCache.put(KNMeshCacheType.SUB_NIGHT, 1, "night-1")
        meshCache.put(KNMeshCacheType.SUB_DAY, 2, "sub-2")
        // SUB_DAY now holds three keys against a limit of two, so its key 1 goes. Key 1 stays in
        // the cache because SUB_NIGHT still uses it.
        meshCache.put(KNMeshCacheType.SUB_DAY, 3, "sub-3")

        assertEquals(listOf(KNMeshCacheType.SUB_DAY to "sub-1"), evicted)
        assertEquals(mapOf(KNMeshCacheType.SUB_NIGHT to "night-1"), meshCache.cache[1])

        // Key 2 is now SUB_DAY's oldest, and no other type holds it, so it leaves the map
        // entirely.
        meshCache.put(KNMeshCacheType.SUB_DAY, 4, "sub-4")
        assertFalse(2 in meshCache.cache)
        assertTrue(4 in meshCache.cache)
    }

    @Test
    fun everyTypeEvictsItsOldestKey() {
        for (type in KNMeshCacheType.values()) {
            val meshCache = KNMeshCache(1, null)
            meshCache.put(type, 1, "a")
            meshCache.put(type, 2, "b")
            assertEquals(type.name, setOf(2), meshCache.cache.keys)
        }
    }
}
