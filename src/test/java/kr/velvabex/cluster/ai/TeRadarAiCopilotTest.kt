/*
 * Tests TeRadarAiCopilot end to end against StubServer backends and Robolectric's text-to-speech
 * shadow. container() builds an AppContainer, marks its speech engine ready and points its
 * settings at the backend. ask() sends a question and polls uiState until thinking stops, and
 * assertSpoken() polls the spoken texts. copilotAt() builds a copilot with a fixed snapshot and
 * position, so route and battery cases do not depend on the instrument engine. One test instead
 * drives the engine's simulator and GPS so that the copilot's own driving tick raises the alert.
 */
package kr.velvabex.cluster.ai

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.DriveInputSource
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TeRadarAiCopilotTest {
    /**
     * Each test builds its own container from this context. The plain Application from the config
     * starts nothing by itself.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The app's container on the backend stand-in, its speech engine ready. */
    private fun container(nas: StubServer, settings: (AppSettings) -> AppSettings = { it }) = runBlocking {
        val c = AppContainer(app)
        // The container's TextToSpeech is the last one created. Calling its init listener with
        // SUCCESS lets later speech show up in spokenTextList.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        c.settingsRepo.update { settings(it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl)) }
        // Settings are applied asynchronously, so this waits until the backend's URL is active
        // before any question is asked.
        c.settingsRepo.settings.first { it.activeBaseUrl == nas.baseUrl }
        c
    }

    /**
     * Defaults to the container's own copilot. Tests that need a fixed car state pass one from
     * copilotAt.
     */
    private fun AppContainer.ask(question: String, copilot: TeRadarAiCopilot = aiCopilot): CopilotUiState {
        copilot.askByText(question)
        // Polls for up to ten seconds until thinking has stopped, then returns the state as it is
        // at that moment.
        waitFor("the answer") { !copilot.uiState.value.isThinking }
        return copilot.uiState.value
    }

    /** A copilot built as AppContainer builds it, with the car's state and position given. */
    private fun AppContainer.copilotAt(snapshot: InstrumentSnapshot, here: Pair<Double, Double>) = TeRadarAiCopilot(
        app, appScope, settingsRepo, vehicleRepository, tripAndParkingRepo, soundPlayer,
        snapshotProvider = { snapshot }, currentCoordsProvider = { here }, destCoordsProvider = { null },
    )

    /**
     * Polls the shadow's list of every text spoken, matching any that contains the given part.
     */
    private fun assertSpoken(part: String) = waitFor("speech of '$part'") {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.any { part in it }
    }

    @Test
    fun geminiPicksANearbyChargerAndTheAnswerIsSpoken() = StubServer("nas_server.py").use { nas ->
        StubServer("llm_server.py").use { llm ->
            val c = container(nas) { it.copy(aiProviderMode = AiProviderMode.GEMINI_API, aiApiKey = "AIzaStandInKey-0123456789abc") }
            // The copilot's http client is rebuilt so that the Gemini host is answered by the LLM
            // stub.
            routeHostTo(c.aiCopilot, "generativelanguage.googleapis.com", llm.baseUrl)
            val state = c.ask("근처 충전소 추천해줘")
            // The engine label names the provider and model chosen from the GEMINI_API mode.
            assertEquals("Google Gemini (gemini-3.5-flash)", state.activeEngineLabel)
            assertEquals("강남 슈퍼차저", state.cardCharger?.name)
            assertEquals("강남 슈퍼차저", state.suggestedNavTarget?.name)
            // The charger picked must appear three times: on the card, as the navigation target
            // and at the start of the reply.
            assertTrue(state.lastReply, state.lastReply.startsWith("강남 슈퍼차저을(를) 추천합니다"))
            assertSpoken("추천합니다")
        }
    }

    @Test
    fun customOpenAiServerPicksTheRouteToANamedPlace() = StubServer("nas_server.py").use { nas ->
        StubServer("llm_server.py").use { llm ->
            val c = container(nas) { it.copy(aiProviderMode = AiProviderMode.CUSTOM_OPENAI, aiCustomBaseUrl = llm.baseUrl + "/v1") }
            // CUSTOM_OPENAI mode sends the request to the stub's base URL plus /v1, with no host
            // rerouting.
            val state = c.ask("역삼역까지 최적 경로 찾아줘")
            assertTrue(state.activeEngineLabel, state.activeEngineLabel.startsWith("🏠 개인 AI 경로판단"))
            // The flag shows that the route was chosen by the LLM, not by the on-device engine.
            assertTrue(state.selectedRouteByLlm)
            assertEquals("역삼역", state.suggestedNavTarget?.name)
            assertTrue(state.lastReply, state.lastReply.contains("경로가") && state.lastReply.contains("가장 빠르고"))
            assertSpoken("가장 빠르고")
        }
    }

    @Test
    fun onDeviceRouteShortOfTheMinimumBatterySuggestsTheChargerOnTheRoute() = StubServer("nas_server.py").use { nas ->
        val c = container(nas) { it.copy(minArrivalBatteryPct = 40) }
        // Example: 38% against a 40% minimum, asked at a fixed position, so the first route
        // candidate must need a charge.
        val state = c.ask("역삼역까지 최적 경로 찾아줘", c.copilotAt(InstrumentSnapshot(batteryPercent = 38), 37.4979 to 127.0276))
        // No provider mode is set here, so the on-device engine answers.
        assertEquals("📱 자체 엔진 (자체 AI 경로 분석)", state.activeEngineLabel)
        assertTrue(state.routeCandidates.first().needsCharge)
        // The reply must quote the 40 from settings and name the charger on the route.
        assertTrue(state.lastReply, state.lastReply.contains("최소 40%보다 부족하므로") && state.lastReply.contains("강남 슈퍼차저"))
        assertSpoken("경유를 추천합니다")
    }

    @Test
    fun lowArrivalBatteryOnTheDriveRaisesTheChargerCard() = StubServer("nas_server.py").use { nas ->
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The car is near Noryangjin on 9 % (the simulator) when 선릉역 is picked in the app, as the charger guide does.
        (app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).let { lm ->
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // The fix time uses both wall clock and elapsed realtime, so the location counts
                // as fresh.
                latitude = 37.5134; longitude = 126.9426; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        // SIMULATOR makes the engine read the battery set just below instead of a car.
        val c = container(nas) { it.copy(driveInputSource = DriveInputSource.SIMULATOR) }
        c.simulator.setBattery(9)
        c.instrumentEngine.start()
        // The destination override below is given only after the engine has a GPS fix.
        waitFor("the GPS fix") { c.instrumentEngine.latestGpsCoords() != null }
        // The last two numbers equal the simulated fix, so the detour is measured from the car's
        // position to this destination.
        c.tbtNavEngine.applyManualDestinationOverride("선릉역", 37.5045, 127.049, 37.5134, 126.9426)
        // The engine's snapshots reach the copilot's driving tick, which opens the card.
        val copilot = c.aiCopilot
        // No question is asked. The card has to come from the engine's snapshots alone.
        waitFor("the charger card") { copilot.uiState.value.isCardVisible }
        val state = copilot.uiState.value
        assertEquals("여의도 환승센터 급속", state.lowArrivalAlertCharger?.name)
        // Its detour is measured against the in-app destination.
        assertEquals(3.57, state.lowArrivalAlertCharger!!.detourKm, 0.01)
        // The estimated arrival percentage must be under 10, starting from 9%.
        assertTrue(state.lowArrivalEstPct!! < 10)
        assertSpoken("경유를 추천합니다")
        // Closed, then charged: the tick clears the alert and opens no card.
        copilot.dismiss()
        // Charging to 90% after dismissing checks that the next tick clears the alert instead of
        // reopening the card.
        c.simulator.setBattery(90)
        waitFor("the alert cleared") { copilot.uiState.value.lowArrivalAlertCharger == null }
        assertFalse(copilot.uiState.value.isCardVisible)
    }

    @Test
    fun esp32FindChargerWaitsForTheCopilotsPickOnTheRoute() = StubServer("nas_server.py").use { nas ->
        val snapshot = InstrumentSnapshot(batteryPercent = 30, routeDestination = "역삼역", routeDistanceKm = 12.0)
        // The snapshot already carries a destination and route distance, so the charger search has
        // a route to work on.
        val copilot = container(nas).copilotAt(snapshot, 37.5219 to 126.9245)
        // Returns the charger and whether the copilot's pick was waited for. !! fails the test on
        // a null result.
        val (charger, awaited) = runBlocking { copilot.findBestChargerForEsp32() }!!
        assertEquals("여의도 환승센터 급속" to true, charger.name to awaited)
        // The same charger is also put on the copilot's card and spoken aloud.
        assertEquals(charger.name, copilot.uiState.value.cardCharger?.name)
        assertSpoken("여의도 환승센터 급속")
    }

    @Test
    fun aDeclinedSuggestionIsNotSentToTheCar() = StubServer("nas_server.py").use { nas ->
        val c = container(nas)
        // At 80% battery no charge is needed, so the first answer is a plain route suggestion.
        val copilot = c.copilotAt(InstrumentSnapshot(batteryPercent = 80), 37.4979 to 127.0276)
        assertEquals("역삼역", c.ask("역삼역까지 최적 경로 찾아줘", copilot).suggestedNavTarget?.name)
        // The refusal goes to the same copilot, so it refers to the target suggested just before.
        val state = c.ask("아니 거기로 안내하지 마", copilot)
        // No applied change may mention sending to the car, and the full list is printed if one
        // does.
        assertTrue(state.appliedChanges.toString(), state.appliedChanges.none { "테슬라 전송" in it })
    }
}
