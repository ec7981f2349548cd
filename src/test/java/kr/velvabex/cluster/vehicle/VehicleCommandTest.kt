/*
 * Runs three backend-facing actions against StubServer on nas_server.py and checks what each one
 * shows: starting OAuth, enabling telemetry streaming for a VIN, and saving commute routines. Each
 * action takes the container or its httpClient and reports through the Compose state holders
 * passed in.
 */
package kr.velvabex.cluster.vehicle

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.ui.control.CommuteRoutines
import kr.velvabex.cluster.ui.control.enableTeslaTelemetry
import kr.velvabex.cluster.ui.pairing.startTeslaOAuth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VehicleCommandTest {
    private val vin = "5YJ3E1EA7RF000001"

    @Test
    fun backendCommandsReachTheBackendAndTheirAnswersShow() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            val c = containerOnBackend(nas.baseUrl)
            val app = ApplicationProvider.getApplicationContext<Application>()

            val opened = mutableStateOf(false)
            val error = mutableStateOf<String?>(null)
            startTeslaOAuth(mutableStateOf(false), error, c, app, opened)
            assertTrue(opened.value)
            // Starting OAuth launches an activity for the backend's /oauth/authorize URL, which
            // the test reads back from the shadow application.
            assertEquals(nas.baseUrl + "/oauth/authorize", shadowOf(app).nextStartedActivity.dataString)

            val feedback = mutableStateOf("")
            // busy starts true so the assertion below shows that enableTeslaTelemetry clears it
            // when done.
            val busy = mutableStateOf(true)
            enableTeslaTelemetry(c.httpClient, vin, feedback, busy)
            // The success message shows only the last four characters of the VIN, 0001.
            assertEquals("…0001 실시간 스트리밍 활성화 완료!", feedback.value)
            assertFalse(busy.value)
            // A VIN that is too short fails, and the HTTP 400 code reaches the feedback text.
            enableTeslaTelemetry(c.httpClient, "SHORT", feedback, busy)
            assertTrue(feedback.value, feedback.value.contains("400"))

            val morning = CommuteRoutines.DEFAULTS[0].copy(enabled = true, hour = 7, minute = 30, actions = setOf("CLIMATE_ON", "SEAT_HEATER_DRIVER_2"))
            CommuteRoutines.save(c.httpClient, listOf(morning, CommuteRoutines.DEFAULTS[1]), vin, null, null)
            // The saved routines are read back raw from the schedules endpoint, so the round trip
            // through save and parse must give an equal object.
            val back = CommuteRoutines.parse(JSONObject(c.httpClient.getRaw("/api/v1/tesla/schedules")))
            assertEquals(morning, back[0])
            assertEquals("평일 07:30 · 공조+운전석 열선 2단", CommuteRoutines.summary(back[0]))
        }
    }
}
