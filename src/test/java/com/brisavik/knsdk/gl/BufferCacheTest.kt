package com.brisavik.knsdk.gl

import androidx.test.core.app.ApplicationProvider
import com.brisavik.knsdk.actor.DipConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BufferCacheTest {
    @Test
    fun slotsAreReusedAndTheLeastRecentlyUsedKeyGivesItsSlotUp() {
        // as carLayer's cache: vertex names 0..1, index names from 2 on
        val cache = BufferCache(DipConverter(ApplicationProvider.getApplicationContext()), 2, 3, 8, 0)
        val a = cache.findEntry(0, "a")!!
        assertEquals(0, a.index)
        assertFalse(a.uploaded)
        assertEquals(1, cache.findEntry(0, "b")!!.index)
        // seen again: same slot, data already up
        assertTrue(cache.findEntry(0, "a")!!.uploaded)
        // full: "b" was used least recently, so "c" takes its slot, to be uploaded
        val c = cache.findEntry(0, "c")!!
        assertEquals(1, c.index)
        assertFalse(c.uploaded)
        // triangle and line indices share the run after the vertex names
        assertEquals(2, cache.findEntry(1, "a")!!.index)
        assertEquals(3, cache.findEntry(2, "a")!!.index)
        // a cache with no index names gives none
        assertNull(BufferCache(cache.dipUtils, 4, 0, 12, 0).findEntry(2, "a"))
        cache.release(true)
        assertFalse(cache.findEntry(0, "a")!!.uploaded)
    }
}
