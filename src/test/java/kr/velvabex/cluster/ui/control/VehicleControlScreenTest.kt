/*
 * Drives the vehicle control page of MainActivity with Compose test finders against the stub
 * server started from nas_server.py, and each test opens the page with screens.open before
 * touching anything. Results are read from the shared container: the automation repository's state
 * for rules, logs and places, the settings repository, the simulator, and the HTTP client for what
 * the server holds. Rules are either built through the UI or put straight into the repository with
 * upsertRule. Most checks poll with waitUntil because saves and server round trips finish after
 * the click has returned.
 */
package kr.velvabex.cluster.ui.control

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import kr.velvabex.cluster.BuildConfig
import kr.velvabex.cluster.MainActivity
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.automation.AutomationAction
import kr.velvabex.cluster.automation.AutomationRule
import kr.velvabex.cluster.automation.AutomationTrigger
import kr.velvabex.cluster.automation.AutomationTriggerType
import kr.velvabex.cluster.automation.SavedPlaceType
import kr.velvabex.cluster.ui.MainScreens
import kr.velvabex.cluster.ui.SubPage
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.model.Gear
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

/** The vehicle control page opened from the dashboard's bottom bar, signed in on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class VehicleControlScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * MainScreens is handed the rule itself, so its open call drives the same activity that these
     * tests query.
     */
    private val screens = MainScreens(compose)
    /**
     * A getter, so the container is looked up from screens on each use rather than captured when
     * the test object is built.
     */
    private val container get() = screens.container

    /**
     * Tapping the hub's sample card must add exactly one rule, and that rule's templateId must be
     * preset_start_briefing.
     */
    @Test
    fun aSampleRuleAppliedFromTheHubIsListedAndSaved() = StubServer("nas_server.py").use { nas ->
        screens.open(nas, SubPage.VEHICLE_CONTROL)
        // performScrollTo brings the card into view inside the scrolling page before the click.
        compose.onNodeWithText("출발 시 오늘 날씨·배터리 브리핑").performScrollTo().performClick()
        // The listed rule name is worded differently from the card text (it lacks 오늘), so a match
        // shows the new rule in the list rather than finding the card again.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("출발 시 날씨·배터리 브리핑").fetchSemanticsNodes().isNotEmpty() }
        // Comparing against a one-element list also fails if the sample was applied twice.
        assertEquals(listOf("preset_start_briefing"), container.automationRepository.state.value.rules.map { it.templateId })
    }

    /**
     * The shared section must stay hidden while the AI key is empty and appear once a key is set.
     * Sharing the rule with a usage note then lists it, and one like turns the count from 🤍 0 to
     * ❤️ 1.
     */
    @Test
    fun aRuleSharedBehindTheBuildFlagAndAnAiKeyIsListedAndLiked() = StubServer("nas_server.py").use { nas ->
        assertTrue(BuildConfig.VELVABEX_ENABLE_SHARED_TEMPLATES)
        screens.open(nas, SubPage.VEHICLE_CONTROL)
        // Precondition: the key starts empty, so the absence check below really covers the no-key
        // case.
        assertEquals("", container.settingsRepo.settings.value.aiApiKey)
        container.automationRepository.upsertRule(
            AutomationRule(id = "r1", name = "퇴근 공조", trigger = AutomationTrigger(type = AutomationTriggerType.TRIP_START), actions = listOf(AutomationAction("TTS_CUSTOM", text = "공조를 켭니다"))),
        )
        // performScrollTo fails if the upserted rule is not shown, so the absence check runs on a
        // page that has already rendered the rule.
        compose.onNodeWithText("퇴근 공조").performScrollTo()
        assertTrue(compose.onAllNodesWithText("🌐 공유 자동화 (0)").fetchSemanticsNodes().isEmpty())
        // The key is stored inside runBlocking before the wait starts, and the page picks it up
        // only through the settings state, hence the poll of up to 10 s next.
        runBlocking { container.settingsRepo.update { it.copy(aiApiKey = "test-key") } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("🌐 공유 자동화 (0)").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("공유").performScrollTo().performClick()
        // The field is matched by its label text together with a set-text action, so a plain text
        // with the same words elsewhere cannot match.
        compose.onNode(hasSetTextAction() and hasText("사용 상황")).performTextInput("퇴근 전에 미리 시원하게")
        compose.onNodeWithText("공유하기").performClick()
        // The usage note comes back prefixed with 💡 once the share has been listed.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("💡 퇴근 전에 미리 시원하게").fetchSemanticsNodes().isNotEmpty() }
        // An empty heart with 0 is the unliked state. Clicking it should give a filled heart with
        // 1.
        compose.onNodeWithText("🤍 0").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("❤️ 1").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Restricts a text match to nodes inside a dialog, so a label that also appears on the page
     * behind, such as 저장 or a trigger name, resolves to the dialog's copy.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * True when at least one node has exactly this text. Because it never throws when the text is
     * absent, it works as a poll condition in both directions.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Builds a trip-start rule with a smart-home signal action in the builder dialog and checks
     * its test notification. Driving the simulator then makes a real trip start post the same
     * signal.
     */
    @Test
    fun aRuleBuiltInTheBuilderSendsItsSmartHomeSignalWhenTheTripStarts() = StubServer("nas_server.py").use { nas ->
        val app = ApplicationProvider.getApplicationContext<VelvaBexApp>()
        // Notification permission is granted before the page opens, so both the test send and the
        // later signal can post.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        screens.open(nas, SubPage.VEHICLE_CONTROL)
        compose.onNodeWithText("+ 새 규칙 만들기").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("규칙 이름")).performTextInput("귀가 루틴")
        inDialog("주행 시작 시").performScrollTo().performClick()
        inDialog("🏠 스마트홈 루틴 신호 알림 (모드 및 루틴 연동)").performScrollTo().performClick()
        inDialog("귀가 모드").performScrollTo().performClick()
        inDialog("▶ 테스트 알림 보내기").performScrollTo().performClick()
        inDialog("✅ 신호 알림 발송 완료 (귀가 모드) (상단 알림창을 확인하세요)").assertExists()
        // Clears the test send, so the final check, which uses single(), sees only the
        // notification posted by the trip start.
        nm.cancelAll()
        inDialog("저장").performClick()
        compose.waitUntil(5_000) { container.automationRepository.state.value.rules.any { it.name == "귀가 루틴" } }
        // single fails if the save produced two rules with this name.
        val rule = container.automationRepository.state.value.rules.single { it.name == "귀가 루틴" }
        assertEquals(AutomationTriggerType.TRIP_START, rule.trigger.type)
        // 30 km/h held for 3 s starts the trip: the engine the container builds posts the signal.
        container.simulator.setGear(Gear.D)
        container.simulator.setSpeed(30)
        // Up to 15 s covers the 3 s hold that starts the trip, plus the time the engine needs to
        // act.
        compose.waitUntil(15_000) { Shadows.shadowOf(nm).allNotifications.isNotEmpty() }
        // The notification title is read from its extras under the android.title key.
        assertEquals("🏠 스마트홈 신호: 귀가 모드", Shadows.shadowOf(nm).allNotifications.single().extras.getString("android.title"))
        assertTrue(container.automationRepository.state.value.logs.first().reason.contains("스마트홈 신호(귀가 모드)"))
    }

    /**
     * Two local logs with different statuses are added, and each status chip must hide the other
     * entry: 건너뜀 keeps only the SKIPPED reason and 실행 keeps only the EXECUTED one.
     */
    @Test
    fun theLogFilterShowsOnlyTheChosenStatus() = StubServer("nas_server.py").use { nas ->
        screens.open(nas, SubPage.VEHICLE_CONTROL)
        container.automationRepository.appendLocalLog("r1", "출발 인사", "EXECUTED", "음성 안내 완료", "trip_1")
        container.automationRepository.appendLocalLog("r2", "비 오는 날 공조", "SKIPPED", "조건 불일치: 비 안 옴", "trip_1")
        // Scrolls the log list into view, which also fails if the EXECUTED entry was not rendered.
        compose.onNodeWithText("음성 안내 완료").performScrollTo()
        assertTrue(shows("조건 불일치: 비 안 옴"))
        compose.onNodeWithText("건너뜀").performScrollTo().performClick()
        // The test waits for the other entry to disappear, because the entry it keeps was already
        // shown before the click.
        compose.waitUntil(5_000) { !shows("음성 안내 완료") }
        assertTrue(shows("조건 불일치: 비 안 옴"))
        compose.onNodeWithText("실행").performClick()
        compose.waitUntil(5_000) { !shows("조건 불일치: 비 안 옴") }
        assertTrue(shows("음성 안내 완료"))
    }

    /** What the backend stand-in holds for the signed-in driver. */
    private fun backendState() =
        JSONObject(runBlocking { container.httpClient.getRaw("/api/v1/automations") })

    /**
     * Searches 역삼 in the save-place dialog, picks the result and saves it as home. The test then
     * checks the place locally, including its type and coordinates, and afterwards on the server.
     */
    @Test
    fun aPlaceFoundBySearchIsSavedAsHomeOnTheBackend() = StubServer("nas_server.py").use { nas ->
        screens.open(nas, SubPage.VEHICLE_CONTROL)
        compose.onNodeWithText("+ 현재 위치를 장소로 저장").performScrollTo().performClick()
        inDialog("🏠 집").performClick()
        // Index 0 takes the first editable field inside the dialog, because this field is not
        // matched by label text.
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0].performTextInput("역삼")
        inDialog("검색").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("역삼역") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        inDialog("역삼역").performClick()
        inDialog("저장").performClick()
        compose.waitUntil(5_000) { container.automationRepository.state.value.places.isNotEmpty() }
        val place = container.automationRepository.state.value.places.single()
        // One list comparison checks the type and both coordinates at once, with exact equality on
        // the doubles, so it fails if either coordinate is rounded.
        assertEquals(listOf(SavedPlaceType.HOME, 37.499, 127.0365), listOf(place.type, place.lat, place.lon))
        compose.waitUntil(5_000) { shows("역삼역") }
        // The server copy is polled separately, because the upload can finish after the local
        // save.
        compose.waitUntil(5_000) { backendState().getJSONArray("places").length() == 1 }
        assertEquals("HOME", backendState().getJSONArray("places").getJSONObject(0).getString("type"))
    }

    /**
     * Editing an upserted rule must rename it and change its trigger on the server while it keeps
     * id r1.
     */
    @Test
    fun anExistingRuleEditedInTheBuilderIsSavedOnTheBackend() = StubServer("nas_server.py").use { nas ->
        screens.open(nas, SubPage.VEHICLE_CONTROL)
        container.automationRepository.upsertRule(
            AutomationRule(id = "r1", name = "퇴근 공조", trigger = AutomationTrigger(type = AutomationTriggerType.TRIP_START), actions = listOf(AutomationAction("TTS_CUSTOM", text = "공조를 켭니다"))),
        )
        compose.onNodeWithText("퇴근 공조").performScrollTo().performClick()
        inDialog("자동화 편집").assertExists()
        // The name field is found by its current text, the old rule name, and its whole content is
        // replaced.
        compose.onNode(hasSetTextAction() and hasText("퇴근 공조") and hasAnyAncestor(isDialog())).performTextReplacement("정차 후 공조")
        // The trigger option is found through its label property, so the test keeps working if
        // that text changes.
        inDialog(AutomationTriggerType.TRIP_END.label).performScrollTo().performClick()
        inDialog("저장").performClick()
        compose.waitUntil(5_000) { shows("정차 후 공조") }
        compose.waitUntil(5_000) { backendState().getJSONArray("rules").getJSONObject(0).optString("name") == "정차 후 공조" }
        val saved = backendState().getJSONArray("rules")
        // A length of 1 shows that the edit replaced r1 rather than adding a copy.
        assertEquals(1, saved.length())
        assertEquals("r1", saved.getJSONObject(0).getString("id"))
        // The server stores the trigger in its wire form, not its label.
        assertEquals(AutomationTriggerType.TRIP_END.wire, saved.getJSONObject(0).getJSONObject("trigger").getString("type"))
    }
}
