/*
 * These tests start InstrumentEngine from a fresh AppContainer and read its snapshot flow. In the
 * first test, GPS fixes are fed in through the Robolectric location shadow while the settings
 * point at the local server started from nas_server.py. The engine must then fill in camera, route
 * and turn data and speak a limit. In the second test, a simulator scenario drives the snapshot
 * with no location input at all. In both tests the settings are changed and awaited before
 * start(), and appScope is cancelled at the end.
 */
package kr.velvabex.cluster.engine

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.DriveInputSource
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InstrumentEngineTest {

    @Test
    fun gpsTrackPastACameraTowardsADestinationFillsTheSnapshotAndSpeaks() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // The location permission is granted before the container is built, so the GPS source
            // can register for updates.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val c = AppContainer(app)
            // The init callback of the TextToSpeech instance the container just created is fired
            // by hand with SUCCESS. The check on spokenTextList at the end relies on the engine
            // treating the speaker as ready.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            c.settingsRepo.update { it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl, driveInputSource = DriveInputSource.GPS) }
            // Waits until the settings flow shows both changes before start(), so the engine
            // starts against the local base URL and the GPS source.
            c.settingsRepo.settings.first { it.activeBaseUrl == nas.baseUrl && it.driveInputSource == DriveInputSource.GPS }
            c.instrumentEngine.start()
            val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // 논현로를 북쪽으로 (카메라 37.4955, 제한 50), 한 fix 씩 엔진 프레임을 기다린다.
            val seen = mutableListOf<InstrumentSnapshot>()
            // 25 fixes heading due north, each 0.0003° of latitude (about 33 m) apart, at 48 km/h
            // given as m/s. This runs from 37.4880 up to 37.4952.
            for (i in 0..24) {
                // Advances the main looper clock by a second before each fix, so consecutive fixes
                // are a second apart in looper time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 37.4880 + i * 0.0003; longitude = 127.0365; speed = 48 / 3.6f; bearing = 0f
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                // Runs the main looper so the listener receives the simulated fix.
                shadowOf(Looper.getMainLooper()).idle()
                // The time is taken before waiting, and only a snapshot stamped later is accepted.
                // This makes sure each list entry comes from this fix and not from an earlier
                // frame.
                val at = System.currentTimeMillis()
                seen += withTimeout(5_000) { c.instrumentEngine.snapshot.first { it.timestampMs > at } }
                // 두 번째 fix 에서 목적지를 고른다 (화면이 하듯 현재 위치와 함께).
                if (i == 1) c.tbtNavEngine.applyManualDestinationOverride("선릉역", 37.5050, 127.0515, seen.last().currentLat, seen.last().currentLon)
            }
            // The camera frame must carry the facility name and the 48 km/h that came from the fix
            // speed.
            val cam = seen.first { it.alertState == AlertState.CAMERA_NEAR }
            assertEquals("논현로 고정식 단속", cam.facilityName)
            assertEquals(48, cam.speedKmh)
            val last = seen.last()
            assertTrue(last.gpsValid)
            assertEquals("선릉역", last.routeDestination)
            // By the last fix the destination chosen on the second fix has been geocoded and
            // routed, and a right turn onto the expected road is being shown.
            assertEquals("RIGHT", last.tbtManeuver)
            assertEquals("역삼로", last.tbtRoadName)
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // The whole spoken list is passed as the failure message, so a miss shows what was
            // actually spoken.
            assertTrue(tts.spokenTextList.toString(), tts.spokenTextList.any { "50킬로미터" in it })
            c.appScope.cancel()
        }
    }

    @Test
    fun simulatorScenarioDrivesTheSnapshot() = runBlocking {
        val c = AppContainer(ApplicationProvider.getApplicationContext<Application>())
        c.settingsRepo.update { it.copy(driveInputSource = DriveInputSource.SIMULATOR) }
        c.settingsRepo.settings.first { it.driveInputSource == DriveInputSource.SIMULATOR }
        // The scenario is applied before start(), so the first simulated frames already come from
        // it.
        c.simulator.applyScenario(SimScenario.REST_AREA_NEAR)
        c.instrumentEngine.start()
        // Waits up to 5 s for the scenario's alert. Then the speed, the facility and the simulated
        // flag are all read from that same frame.
        val snap = withTimeout(5_000) { c.instrumentEngine.snapshot.first { it.alertState == AlertState.REST_AREA_NEAR } }
        assertEquals(95, snap.speedKmh)
        assertEquals("기흥휴게소(부산방향)", snap.facilityName)
        assertTrue(snap.simulated)
        c.settingsRepo.update { it.copy(driveInputSource = DriveInputSource.GPS) }
        c.appScope.cancel()
    }
}
