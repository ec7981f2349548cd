/*
 * Exercises the automation engine and its repository. Rules are stored in a repository, and the
 * engine is fed instrument snapshots with an injected clock and a speech sink that records each
 * line. The tests check what was spoken and which run logs were written. Two tests run against a
 * stub server process to cover saving rules and logs remotely, parsing a sentence into a rule, and
 * shared recipes tied to a logged-in account. Fixing the clock lets trip-start timing be stepped
 * one second at a time.
 */
package kr.velvabex.cluster.automation

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.network.NasHttpClient
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalAutomationEngineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Local-only repository: its client's URL and token lambdas return null, and the Unconfined
     * scope runs its coroutines on the calling thread until their first suspension.
     */
    private val repo = AutomationRepository(app, NasHttpClient({ null }, { null }), { false }, CoroutineScope(Dispatchers.Unconfined))

    @Test
    fun tripStartRuleSpeaksItsLineOnceAndLogsIt() {
        repo.upsertRule(
            AutomationRule(
                id = "r1", name = "출발 인사",
                trigger = AutomationTrigger(type = AutomationTriggerType.TRIP_START),
                actions = listOf(AutomationAction("TTS_CUSTOM", text = "안전운전 하세요")),
            ),
        )
        // Manual clock, advanced by hand after each snapshot so the engine sees gaps of exactly
        // one second.
        var now = 1_765_000_000_000L
        val spoken = mutableListOf<String>()
        val engine = LocalAutomationEngine(repo, { spoken += it }, clockMs = { now })
        // 10 km/h held for 3 s starts the trip; further ticks of the same trip do not fire again.
        for (t in 0..5) {
            engine.onSnapshot(InstrumentSnapshot(speedKmh = 10, gear = Gear.D))
            now += 1_000L
        }
        assertEquals(listOf("안전운전 하세요"), spoken)
        assertEquals("EXECUTED", repo.state.value.logs.first().status)
    }

    @Test
    fun ruleMadeFromASentenceIsSavedOnTheBackendFiresAndItsLogIsFetchedBack() = StubServer("nas_server.py").use { nas ->
        val backed = AutomationRepository(app, NasHttpClient({ nas.baseUrl }, { "tok-driver" }), { true }, CoroutineScope(Dispatchers.Unconfined))
        // getOrThrow turns a failed parse into a test failure at this point.
        val parsed = runBlocking { backed.parseNaturalRule("출발할 때 날씨랑 배터리 브리핑해줘") }.getOrThrow()
        backed.upsertRule(parsed.rule)
        var now = 1_765_000_000_000L
        val spoken = mutableListOf<String>()
        val engine = LocalAutomationEngine(backed, { spoken += it }, clockMs = { now })
        // Five snapshots at 30 km/h over four seconds; the expected line is built from the
        // snapshot's 71 percent battery.
        for (t in 0..4) {
            engine.onSnapshot(InstrumentSnapshot(speedKmh = 30, gear = Gear.D, batteryPercent = 71))
            now += 1_000L
        }
        assertEquals(listOf("주행을 시작합니다. 배터리 71퍼센트입니다."), spoken)
        // A separate repository on the same server starts with no local state, so whatever it
        // syncs must have come from the backend.
        val fresh = AutomationRepository(app, NasHttpClient({ nas.baseUrl }, { "tok-driver" }), { true }, CoroutineScope(Dispatchers.Unconfined))
        val server = runBlocking {
            // The run log is posted to /logs on its own and comes back with the rules.
            withTimeout(10_000) { while (fresh.syncFromServer().getOrThrow().let { it.rules.isEmpty() || it.logs.isEmpty() }) delay(100) }
            fresh.state.value
        }
        assertEquals(listOf(AutomationTriggerType.TRIP_START), server.rules.map { it.trigger.type })
        // Exactly one log is expected, carrying the parsed rule's id.
        assertEquals(listOf(parsed.rule.id to "EXECUTED"), server.logs.map { it.ruleId to it.status })
    }

    @Test
    fun sharedRecipesShowTheirAuthorByNameInTheAskedOrderAndStayWithTheAccount() = StubServer("nas_server.py").use { nas ->
        val container = AppContainer(app)
        val feed = container.automationRepository
        runBlocking {
            // The base URL is pointed at the stub server, and the settings flow is awaited until
            // the active URL matches, so login and publishing go to that server.
            container.settingsRepo.update { it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl) }
            container.settingsRepo.settings.first { it.activeBaseUrl == nas.baseUrl }
            container.authRepository.login("driver01", "drive-1234", true)
            // The sample rule comes from the local repository; the same built rule is published
            // twice under different titles.
            val rule = repo.sampleRules().first().buildRule()
            feed.publishSharedAutomation(rule, "아침 공조", "").getOrThrow()
            feed.publishSharedAutomation(rule, "퇴근 브리핑", "").getOrThrow()
            // a new session of the same account still finds its recipes
            container.authRepository.logout()
            container.authRepository.login("driver01", "drive-1234", true)
            suspend fun mine(sort: String) = feed.fetchSharedAutomations(sort, "mine").getOrThrow().items.map { it.title to it.authorName }
            // The latest sort lists the second-published recipe first and the oldest sort reverses
            // that; both carry the same author name.
            assertEquals(listOf("퇴근 브리핑" to "운전자", "아침 공조" to "운전자"), mine("latest"))
            assertEquals(listOf("아침 공조" to "운전자", "퇴근 브리핑" to "운전자"), mine("oldest"))
        }
    }

    @Test
    fun presetAppliedTwiceKeepsOneRuleAndPlaceConditionsFollowTheSavedPlace() {
        val preset = repo.sampleRules().first { it.id == "preset_winter_commute" }
        // The same preset, coordinates and VIN are applied twice; the filter below counts rules
        // whose templateId is the preset id.
        repo.applyPreset(preset, 37.5, 127.0, "VIN1")
        repo.applyPreset(preset, 37.5, 127.0, "VIN1")
        val rules = repo.state.value.rules.filter { it.templateId == preset.id }
        assertEquals(1, rules.size)
        assertTrue(rules[0].conditions.any { it.type == "place_is" && it.placeType == "HOME" })
        val home = SavedPlace(id = "h", type = SavedPlaceType.HOME, name = "집", lat = 37.5, lon = 127.0)
        val engine = LocalAutomationEngine(repo, {})
        // 0.0001 degrees is about 11 m of latitude, so the first position sits next to the saved
        // home; 0.1 degrees is about 11 km, so the second must fall outside the match range.
        assertTrue(engine.matchesPlaceFilter("HOME", engine.findCurrentPlace(37.5001, 127.0001, listOf(home))))
        assertTrue(!engine.matchesPlaceFilter("HOME", engine.findCurrentPlace(37.6, 127.1, listOf(home))))
    }

    @Test
    fun destinationSetWithItsWeatherKnownSpeaksTheWeatherOnce() {
        repo.upsertRule(
            AutomationRule(
                id = "r2", name = "목적지 날씨",
                trigger = AutomationTrigger(type = AutomationTriggerType.DEST_SET),
                actions = listOf(AutomationAction("TTS_DEST_WEATHER")),
            ),
        )
        val spoken = mutableListOf<String>()
        val engine = LocalAutomationEngine(repo, { spoken += it }, clockMs = { 1_765_000_000_000L })
        // One snapshot is enough: the destination and its weather label are both present, and the
        // fixed clock never advances.
        engine.onSnapshot(InstrumentSnapshot(routeDestination = "부산역", destWeatherLabel = "맑음"))
        assertEquals(listOf("부산역 날씨는 맑음입니다."), spoken)
        assertEquals(listOf("EXECUTED"), repo.state.value.logs.map { it.status })
    }
}
