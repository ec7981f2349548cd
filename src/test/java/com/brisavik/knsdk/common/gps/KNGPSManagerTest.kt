/*
 * Checks that with KNSDK.gpsFileSimul set, KNGPSManager reads gpsSimulData.log from the root dir
 * and, after startLocation, replays its records to registered receivers. They arrive as origin,
 * valid data carrying the recorded positions and timestamps, and the last record stays as
 * recentGpsData. tearDown resets the flag because it lives on the shared KNSDK object.
 */
package com.brisavik.knsdk.common.gps

import android.app.Application
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import com.brisavik.knsdk.KNGetRootDir
import com.brisavik.knsdk.KNSDK
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KNGPSManagerTest {

    @After
    fun tearDown() {
        KNSDK.gpsFileSimul = false
    }

    /** One gpsSimulData.log record: x, y, speed, angle, altitude, hdop, vdop, time, then valid and trust bytes. */
    private fun record(y: Int, time: Long): ByteArray = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(1000).putInt(y).putInt(36).putInt(0).putInt(0).putInt(5).putInt(5).putLong(time)
        .put(1).put(1).put(1).put(1).array()

    @Test
    fun recordedTrackIsReplayedToReceiversAtItsPace() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        KNSDK.appContext = app
        KNSDK.gpsFileSimul = true
        File(KNGetRootDir()).mkdirs()
        // The three records step y by 10 and time by 200 ms, so the expected lists follow
        // directly: y 1100, 1110, 1120 at 1,000,000, 1,000,200 and 1,000,400 ms.
        File(KNGetRootDir(), "gpsSimulData.log").writeBytes(record(1100, 1_000_000) + record(1110, 1_000_200) + record(1120, 1_000_400))
        val manager = KNGPSManager(app, KNGPSData())
        val received = CopyOnWriteArrayList<KNGPSData>()
        manager.requestUpdate(object : KNGPSReceiver {
            override fun receivedGPSData(manager: KNGPSManager, gpsData: KNGPSData, location: Location?) {
                received.add(gpsData)
            }
        })
        Thread.sleep(200)

        manager.startLocation { }
        val deadline = System.currentTimeMillis() + 5000
        // Other updates may also reach the receiver, so the wait counts only origin, valid ones
        // until three arrive or 5 s pass.
        while (received.count { it.isOrigin && it.valid } < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }

        val replayed = received.filter { it.isOrigin && it.valid }
        // The Int written into the file comes back unchanged as a Double y, so positions pass
        // through unscaled.
        assertEquals(listOf(1100.0, 1110.0, 1120.0), replayed.map { it.pos.y })
        assertEquals(listOf(1_000_000L, 1_000_200L, 1_000_400L), replayed.map { it.timestamp.timeInMillis })
        // A delta of 0.0 demands the exact last y.
        assertEquals(1120.0, manager.recentGpsData.pos.y, 0.0)
    }
}
