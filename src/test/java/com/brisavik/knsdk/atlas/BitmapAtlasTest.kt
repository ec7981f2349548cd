/*
 * Exercises BitmapAtlas, a shared object that packs submitted bitmaps into atlases on its
 * executor, compresses and indexes a full atlas, and can dump compressed atlases to a directory
 * and load them back. Its tables are global, so the second test clears bitmaps and bitmapIndex
 * before asserting, which leaves later tests starting empty.
 */
package com.brisavik.knsdk.atlas

import android.graphics.Bitmap
import android.graphics.Color
import com.brisavik.knsdk.map.etc2compression.CompressedBitmap
import com.brisavik.knsdk.util.FontType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BitmapAtlasTest {
    /**
     * A solid color makes every compressed block of a bitmap the same, so single bytes of the
     * output can be checked.
     */
    private fun solid(width: Int, height: Int, color: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun packsBitmapsAndCompressesAFullAtlas() {
        BitmapAtlas.submitBitmap("a", solid(512, 300, Color.RED))
        BitmapAtlas.submitBitmap("b", solid(100, 100, Color.GREEN))
        // no room left beside "a" and "b" for this one: the full atlas is compressed and indexed
        BitmapAtlas.submitBitmap("c", solid(512, 300, Color.BLUE))
        // Waits on an empty task queued behind the three submissions; the test relies on the
        // executor running them in order so that packing is done before the asserts.
        BitmapAtlas.executor.submit {}.get()

        // FontType reads as left, top, right, bottom: "a" fills 0..512 by 0..300, and "b" goes
        // below it at 0..100 by 300..400, both in atlas 0.
        assertEquals(Pair(0, FontType(0, 0, 512, 300)), BitmapAtlas.getEntry("a"))
        assertEquals(Pair(0, FontType(0, 300, 100, 400)), BitmapAtlas.getEntry("b"))
        // "c" opened a new atlas that is not full, so it has no compressed index yet, while
        // regionMap already places it at the new atlas's origin.
        assertNull(BitmapAtlas.getEntry("c"))
        assertEquals(FontType(0, 0, 512, 300), BitmapAtlas.regionMap["c"])

        // ETC2 RGBA8: first block of "a" is opaque (alpha base 255) and pure red (4-bit bases 15, 0, 0)
        val compressed = BitmapAtlas.bitmaps[0]!!
        // 512 * 512 bytes for a 512 x 512 atlas is one byte per pixel, which is 16 bytes per 4 x 4
        // block.
        assertEquals(512 * 512, compressed.data.size)
        assertEquals(0xFF.toByte(), compressed.data[0])
        assertEquals(0xFF.toByte(), compressed.data[8])
        assertEquals(0x00.toByte(), compressed.data[9])
    }

    @Test
    fun twoAtlasesDumpedInOneSecondAreBothLoadedBack() {
        // Dumps go to a directory under the app cache, and the path keeps its trailing separator.
        BitmapAtlas.dumpDir = File(RuntimeEnvironment.getApplication().cacheDir, "atlas").path + File.separator
        val red = CompressedBitmap(solid(512, 512, Color.RED))
        val blue = CompressedBitmap(solid(512, 512, Color.BLUE))
        // Two saves back to back land in the same second, and loading must still keep both with
        // their own names.
        BitmapAtlas.saveAtlas(red, hashMapOf("x" to FontType(0, 0, 10, 10)))
        BitmapAtlas.saveAtlas(blue, hashMapOf("y" to FontType(0, 0, 20, 20)))

        // both dumps are read back, each atlas with its own names
        BitmapAtlas.loadAtlases()
        val loaded = listOf("x", "y").map { BitmapAtlas.getEntry(it)?.second }
        BitmapAtlas.bitmaps.clear()
        BitmapAtlas.bitmapIndex.clear()
        assertEquals(listOf(FontType(0, 0, 10, 10), FontType(0, 0, 20, 20)), loaded)
    }
}
