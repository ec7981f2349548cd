/*
 * Replays a recorded GPS track through the location SDK's simulation manager and checks what comes
 * out of its filters. It also checks how pause, resume and stop govern the replay, and which
 * console log lines the log store keeps. readyTrip writes the track as JSON under the app's files
 * directory, asks for a simulation of it, and waits for READY_DATA before setting a 4x play speed;
 * callers then call play. The log test instead starts a normal manager and reads the log table
 * straight from the SQLite database.
 */
package com.brisavik.location.library.api.impl

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.api.KMAlgorithm
import com.brisavik.location.library.api.KMAuth
import com.brisavik.location.library.api.KMConfig
import com.brisavik.location.library.api.KMDev
import com.brisavik.location.library.api.KMFeature
import com.brisavik.location.library.api.KMFilter
import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.api.KMLocationSimListener
import com.brisavik.location.library.api.KMSimDataSource
import com.brisavik.location.library.api.KMSimStatus
import com.brisavik.location.library.datalayer.repository.database.impl.LogRepository
import com.brisavik.location.library.datalayer.repository.database.impl.SharedRepository
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Each test releases the manager it built, or resets the shared settings it changed, at its end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KMLocationSimManagerTest {

    /** The manager with [fixes] GPS fixes a second apart, driving north at 36 km/h (10 m a second), ready to play at 4x; [onFix] gets each output. */
    private fun readyTrip(fixes: Int, onFix: (KMLocation) -> Unit): KMLocationSimManager {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Fix i is stamped 1000·i ms after the base time and lies 0.00009·i degrees further north;
        // with fixes = 3 the latitudes are 37.5, 37.50009 and 37.50018.
        val track = (0 until fixes).joinToString(",", "[", "]") { i ->
            val t = 1_700_000_000_000L + i * 1000L
            """{"gps_time":$t,"ms_time":$t,"provider":"GPS","latitude":${37.5 + i * 0.00009},"longitude":127.0,
               "speed":36.0,"bearing":0.0,"accuracy":5.0,"altitude":30.0}"""
        }
        // The path holds the date folder and request id that setSimulation is given below:
        // filesDir/simulation/trip/20240101/req1_gps.json.
        File(app.filesDir, "simulation/trip/20240101").apply { mkdirs() }.resolve("req1_gps.json").writeText(track)

        // Released by the READY_DATA event; the wait below gives it 5 s.
        val ready = CountDownLatch(1)
        val listener = object : KMLocationSimListener {
            override fun onKMLocationSimChanged(location: KMLocation) = onFix(location)
            override fun onKMLocationSimEvent(status: KMSimStatus, message: String) {
                if (status == KMSimStatus.READY_DATA) ready.countDown()
            }
        }
        val config = KMConfig(KMAuth("", "KNSDK"), KMDev(false), KMAlgorithm(KMFilter.VEHICLE, 500), KMFeature(true, true, true))
        val manager = LocationSDK.getSimManagerInstance(app, listener, config)!!
        manager.setSimulation("20240101", "req1", KMSimDataSource.TRIP)
        assertTrue(ready.await(5, TimeUnit.SECONDS))
        // At 4x, the one-second spacing replays as 250 ms between fixes.
        manager.setPlaySpeed(4.0)
        return manager
    }

    @Test
    fun recordedTripReplaysThroughTheFilters() {
        // One count per output; the wait allows 10 s.
        val played = CountDownLatch(10)
        val outputs = CopyOnWriteArrayList<KMLocation>()
        val manager = readyTrip(10) {
            outputs.add(it)
            played.countDown()
        }
        manager.play()
        assertTrue(played.await(10, TimeUnit.SECONDS))

        // The first fix seeds the Kalman filter and comes out of it too; every fix comes out on the track.
        assertEquals(10, outputs.size)
        outputs.forEachIndexed { i, loc ->
            assertEquals("KF", loc.provider)
            // The 0.00005 tolerance is smaller than the 0.00009 step, so output i cannot pass by
            // matching fix i−1 or i+1 instead of its own.
            assertEquals(37.5 + i * 0.00009, loc.latitude, 0.00005)
            assertEquals(127.0, loc.longitude, 0.00005)
            assertEquals(10f, loc.speed, 1f)
        }
        // The gateway (the licence service) refused, so the caller is not authorised.
        assertFalse(KMLocationManager.checkAuthPos)
        manager.release()
    }

    @Test
    fun pauseHoldsTheFixesResumeGoesOnAndStopEndsThem() {
        val outputs = CopyOnWriteArrayList<KMLocation>()
        val times = CopyOnWriteArrayList<Long>()
        val paused = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        // lateinit so the callback can refer to the manager that readyTrip returns.
        lateinit var manager: KMLocationSimManager
        manager = readyTrip(20) {
            outputs.add(it)
            times.add(System.nanoTime())
            // Pause and stop are called from inside the listener, on whichever thread delivers the
            // fixes.
            if (outputs.size == 3) manager.pause().also { paused.countDown() }
            if (outputs.size == 6) manager.stop().also { stopped.countDown() }
        }
        manager.play()
        assertTrue(paused.await(10, TimeUnit.SECONDS))
        // 1000 ms covers four 250 ms steps, so any fix that came through during the pause would
        // show here.
        Thread.sleep(1000) // four fixes' time at 4x
        assertEquals(3, outputs.size)
        manager.resume()
        assertTrue(stopped.await(10, TimeUnit.SECONDS))
        Thread.sleep(1000)
        // Still six a second after the stop, so no fix follows it.
        assertEquals(6, outputs.size)
        // After the resume the fixes keep the replay's pace (250 ms apart at 4x), not a burst of those timed during the pause.
        assertTrue(times[5] - times[3] > TimeUnit.MILLISECONDS.toNanos(400))
        manager.release()
    }

    @Test
    fun consoleLinesSaidWhileTheUploadPolicyIsOffAreNotKept() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val listener = object : KMLocationSimListener {
            override fun onKMLocationSimChanged(location: KMLocation) {}
            override fun onKMLocationSimEvent(status: KMSimStatus, message: String) {}
        }
        // The sandbox log store is on (test gateway); the upload policy is off.
        LocationSDK.getManagerInstance(app, listener, KMConfig(KMAuth("", "KNSDK"), KMDev(true), KMAlgorithm(KMFilter.VEHICLE, 500), KMFeature(true, true, true)))
        // The next line is saved before logging starts and before the policy is enabled, and the
        // assertion expects it to be absent.
        val logs = LogRepository()
        logs.saveLog("said while the policy is off")
        val policy = SharedRepository.config.functionEnable.logUploadPolicy.apply { enable = true; files = listOf("console") }
        SharedRepository.transId = "trans1"
        // Logging starts after the policy allows the console file and a transaction id is set.
        logs.startLogging(1_700_000_000_000L)
        logs.saveLog("said while logging")

        // Reads every logContent row from kmlocation.db; generateSequence stops at the first
        // moveToNext that returns false, and use closes the cursor.
        val rows = app.openOrCreateDatabase("kmlocation.db", 0, null).rawQuery("SELECT logContent FROM log", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        // The shared policy, transaction id and config are reset before the assertion, so a failed
        // check still leaves them cleared.
        policy.apply { enable = false; files = null }
        SharedRepository.transId = ""
        KMLocationManager.kmConfig = null
        assertEquals(listOf("said while logging"), rows)
    }
}
