/*
 * Feeds two frame times to MapRenderer.FrameRateCounter and checks its average, frame count,
 * slow-frame count and fps.
 */
package com.brisavik.knsdk.maprender

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameRateCounterTest {
    @Test
    fun framesAverageInTheWindowAndSlowOnesCountAsBad() {
        val counter = MapRenderer.FrameRateCounter()
        counter.recordFrame(20L)
        counter.recordFrame(31L)
        // 40 fps leaves 25 ms a frame: only the 31 ms frame is slow.
        assertEquals(25L, counter.averageFrameTime)
        assertEquals(2, counter.frameCount)
        assertEquals(1, counter.badFrameCount)
        assertEquals(32.6f, counter.getFps(), 0.001f)
    }
}
