/*
 * Checks FrameClock against Robolectric's controllable clock: each start() counts a frame and
 * resets the point that elapsedMillis() measures from, and dispose() clears both the count and
 * that start point.
 */
package com.brisavik.knsdk.gl

import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FrameClockTest {
    @Test
    fun framesAreCountedAndTimedFromTheLastStart() {
        val clock = FrameClock()
        clock.start()
        ShadowSystemClock.advanceBy(Duration.ofMillis(40))
        assertEquals(40L, clock.elapsedMillis())
        clock.start()
        ShadowSystemClock.advanceBy(Duration.ofMillis(16))
        assertEquals(16L, clock.elapsedMillis())
        assertEquals(2, clock.frameCount())
        clock.dispose()
        assertEquals(0, clock.frameCount())
        // After dispose the start point is zero, so elapsedMillis() equals the raw
        // elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime(), clock.elapsedMillis())
    }
}
