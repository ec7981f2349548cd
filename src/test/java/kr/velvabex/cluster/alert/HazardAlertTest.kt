package kr.velvabex.cluster.alert

import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.network.NasHttpClient
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.engine.AlertResolver
import kr.velvabex.cluster.engine.StubServer
import kr.velvabex.cluster.location.HeadingSmoother
import kr.velvabex.cluster.location.LocationFix
import kr.velvabex.cluster.location.ProximityEngine
import kr.velvabex.cluster.poi.NasPoiApi
import kr.velvabex.cluster.poi.PoiRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HazardAlertTest {

    @Test
    fun trackDrivenPastSpeedCameraRaisesAlertAndSpeaksIt() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val pois = PoiRepository({ NasPoiApi(NasHttpClient({ nas.baseUrl }, { null })) }, { "NAS" })
            val player = AlertSoundPlayer(ApplicationProvider.getApplicationContext(), scope, { AppSettings() })
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            val notifier = AlertNotifier(player)
            val proximity = ProximityEngine()
            val heading = HeadingSmoother()
            pois.ensureAround(37.4900, 127.0365)
            // 논현로를 시속 48km 로 북쪽으로, 1초에 한 번 fix (카메라: 37.4955, 제한 50).
            val states = (0..50).map { i ->
                val fix = LocationFix(37.4900 + i * 0.00012, 127.0365, 48f, 0f, 5f, i * 1000L)
                val prox = proximity.evaluate(fix, heading.update(0.0), pois.pois.value, 1000, 2000)
                val alert = AlertResolver.resolve(48, null, prox)
                val snap = InstrumentSnapshot(speedKmh = 48, speedLimitKmh = alert.speedLimitKmh, alertState = alert.state,
                    remainingDistanceM = alert.remainingDistanceM, facilityName = alert.facilityName, message = alert.message)
                notifier.onSnapshot(snap, soundEnabled = true, useVoice = true)
                snap
            }
            val camera = states.first { it.alertState == AlertState.CAMERA_NEAR }
            assertEquals("논현로 고정식 단속", camera.facilityName)
            assertEquals(50, camera.speedLimitKmh)
            // 카메라를 지나면 경고가 풀린다.
            assertEquals(AlertState.NORMAL, states.last().alertState)
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            val deadline = System.currentTimeMillis() + 5_000
            while (tts.spokenTextList.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertTrue(tts.spokenTextList.toString(), tts.spokenTextList.any { "50킬로미터" in it })
        }
    }
}
