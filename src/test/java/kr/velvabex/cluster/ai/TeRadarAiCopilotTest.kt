package kr.velvabex.cluster.ai

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kr.velvabex.cluster.alert.AlertSoundPlayer
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.trip.TripAndParkingRepository
import kr.velvabex.cluster.vehicle.VehicleRepository
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TeRadarAiCopilotTest {
    @Test
    fun typedQuestionOnDeviceGetsAnAnswerOnTheCard() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val settings = SettingsRepository(app, scope)
        check(settings.settings.value.aiProviderMode == AiProviderMode.ON_DEVICE_SMART)
        val copilot = TeRadarAiCopilot(
            app, scope, settings, VehicleRepository(app, scope), TripAndParkingRepository(app, scope),
            AlertSoundPlayer(app, scope, { settings.settings.value }),
            snapshotProvider = { InstrumentSnapshot(batteryPercent = 64) },
            currentCoordsProvider = { 37.5665 to 126.978 },
            destCoordsProvider = { null },
        )
        copilot.askByText("배터리 얼마나 남았어?")
        val deadline = System.currentTimeMillis() + 10_000
        while (copilot.uiState.value.isThinking && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val state = copilot.uiState.value
        assertFalse(state.isThinking)
        assertTrue(state.isCardVisible)
        assertTrue(state.lastReply, state.lastReply.contains("64"))
    }
}
