/*
 * Runs MainActivity's screens end to end under Robolectric, with native graphics on a fixed
 * phone-sized screen, against a stub backend. Each test first calls atTheDashboard, which stops
 * the Compose clock's automatic advance, signs the container in through signedIn and waits for the
 * dashboard's menu button. From then on, MainScreens' showing and click move the clock by hand
 * while polling for nodes. The tests go through the bottom bar, the fullscreen overlays, the
 * copilot card, popup notices, usage telemetry, the admin mock route map, the simulator panel, and
 * logout after pairing, checking both the nodes and the container's state.
 */
package kr.velvabex.cluster.ui

import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.core.settings.AmbientFullscreenTarget
import kr.velvabex.cluster.vehicle.awaitTrue
import kr.velvabex.cluster.vehicle.carOverBle
import android.graphics.Bitmap
import android.webkit.WebView
import androidx.core.view.drawToBitmap
import java.io.File
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import kr.velvabex.cluster.core.model.AlertState
import androidx.core.view.children
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import kr.velvabex.cluster.BuildConfig
import kr.velvabex.cluster.MainActivity
import org.json.JSONObject
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.model.Gear
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** AppRoot's screens reached as a user does, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppRootTest {
    /**
     * The rule launches MainActivity itself, so the container under test is the one held by the
     * app's Application.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * MainScreens keeps only the rule; it reads the activity later, once the rule has launched it.
     */
    private val screens = MainScreens(compose)
    /**
     * A getter, because the activity does not exist yet while the fields are being initialised.
     */
    private val container get() = screens.container
    private fun click(matcher: SemanticsMatcher) = screens.click(matcher)
    private fun showing(matcher: SemanticsMatcher) = screens.showing(matcher)

    private fun atTheDashboard(nas: StubServer, user: String, password: String) {
        // This must happen before signing in, since the dashboard appears right after. From here
        // on, MainScreens' polling is what moves the clock.
        compose.mainClock.autoAdvance = false
        container.signedIn(nas, user, password)
        showing(hasContentDescription("메뉴"))
    }

    @Test
    fun theBottomBarMovesBetweenTheSubPages() = StubServer("nas_server.py").use { nas ->
        atTheDashboard(nas, "driver01", "drive-1234")
        // setSpeed feeds the simulated drive; the dashboard's speed reading then shows the same
        // number.
        container.simulator.setSpeed(72)
        showing(hasText("72"))
        // Saves a PNG of the dashboard under target/screens, creating the folder when it is
        // missing. Native graphics mode lets the decor view draw real pixels.
        File(File("target/screens").apply { mkdirs() }, "04-dashboard.png").outputStream().use {
            compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The dashboard's bottom bar opens Settings, which has the sub pages' bar; its car-book tab opens the car book.
        click(hasContentDescription(SubPage.SETTINGS.label) and hasClickAction())
        showing(hasText("← 설정 닫기"))
        click(hasContentDescription(SubPage.CAR_BOOK.label) and hasClickAction())
        showing(hasText("+ 충전"))
        click(hasContentDescription(SubPage.CHARGERS.label) and hasClickAction())
        showing(hasText("충전소 가이드"))
        // The car book's add-charge button is gone once the chargers page opens, so sub pages
        // replace one another instead of stacking.
        assertEquals(0, compose.onAllNodes(hasText("+ 충전")).fetchSemanticsNodes().size)
    }

    @Test
    fun theCarsDogModeAndChargeShowAsTheDashboardsOverlays() = StubServer("nas_server.py").use { nas ->
        atTheDashboard(nas, "driver01", "drive-1234")
        runBlocking {
            // Enables the fullscreen overlays for the ambient target and for dog mode and
            // charging, which the checks below depend on.
            container.settingsRepo.update {
                it.copy(ambientFullscreenTarget = AmbientFullscreenTarget.BOTH, dogModeFullscreenEnabled = true, chargingFullscreenEnabled = true)
            }
        }
        // The car (its stand-in over BLE) keeps the dog in, then charges at 11 kW.
        val car = carOverBle(container, "5YJ3E1EA7RF000001").apply { dogModeOn = true }
        runBlocking { awaitTrue { container.teslaLiveLink.telemetry.value.dogModeActive } }
        showing(hasText("주인이 곧 돌아올 거예요."))
        car.dogModeOn = false
        car.chargerPowerKw = 11
        runBlocking { awaitTrue { container.teslaLiveLink.telemetry.value.let { !it.dogModeActive && it.chargerPowerKw == 11 } } }
        showing(hasText("11 kW"))
        // The instrument engine's snapshot carries the same charger power that the telemetry
        // reported.
        assertEquals(11, container.instrumentEngine.snapshot.value.chargerPowerKw)
    }

    @Test
    fun theChargerButtonOpensTheCopilotCardThatAnswersATypedQuestion(): Unit = StubServer("nas_server.py").use { nas ->
        atTheDashboard(nas, "driver01", "drive-1234")
        // No destination: the copilot answers with the chargers around the car.
        click(hasContentDescription("주변 충전소 미니 팝업"))
        // Matched as a substring, since the charger's name sits inside a longer answer text.
        showing(hasText("강남 슈퍼차저", substring = true))
        // The card may still be growing in: its edit button is pressed through its click action.
        showing(hasContentDescription("텍스트 입력")).performSemanticsAction(SemanticsActions.OnClick)
        showing(hasSetTextAction()).performTextInput("가나다라마바역까지 가는 길 알려줘")
        click(hasContentDescription("질문 보내기"))
        showing(hasText("Q. 가나다라마바역까지 가는 길 알려줘"))
        // The backend finds no such place: the answer goes on without it.
        showing(hasText("이번 달 누적 주행 거리는", substring = true))
    }

    @Test
    fun theNewestPopupNoticeShowsOnceTheNoticesHaveLoaded() = StubServer("nas_server.py").use { nas ->
        atTheDashboard(nas, "driver01", "drive-1234")
        // Parked (the simulator drives at first, and the dialogs wait while driving): the newer build the backend
        // offers and the permission guide come first; the user puts them off.
        container.simulator.setGear(Gear.P)
        // Any of the three put-off labels that the update and permission dialogs show.
        val skip = hasText("나중에 하기") or hasText("건너뛰기") or hasText("나중에")
        // Each poll taps the first put-off button on screen, then returns the notice's nodes once
        // the notice appears. Dialogs are therefore cleared in whatever order they come.
        screens.waitFor {
            if (compose.onAllNodes(skip).fetchSemanticsNodes().isNotEmpty()) compose.onAllNodes(skip).onFirst().performClick()
            compose.onAllNodes(hasText("클러스터 업데이트 안내")).fetchSemanticsNodes().ifEmpty { null }
        }
        // stubs/nas_ops.json: "서버 점검" is newer but no popup.
        showing(hasText("계기판 테마와 알림 음성이 개선되었습니다."))
        click(hasText("오늘 보지 않기"))
        // waitFor returns Unit once no node carries the notice's title, and null on timeout, which
        // fails this assertion.
        assertEquals(Unit, screens.waitFor { Unit.takeIf { compose.onAllNodes(hasText("클러스터 업데이트 안내")).fetchSemanticsNodes().isEmpty() } })
        assertEquals(0, compose.onAllNodes(hasText("서버 점검")).fetchSemanticsNodes().size)
    }

    @Test
    fun pagesOpenedAreCountedAtTheBackendUnderTheBuildsOneVersion() = StubServer("nas_server.py").use { nas ->
        atTheDashboard(nas, "driver01", "drive-1234")
        click(hasContentDescription(SubPage.CAR_BOOK.label) and hasClickAction())
        showing(hasText("+ 충전"))
        click(hasContentDescription(SubPage.SETTINGS.label) and hasClickAction())
        showing(hasText("← 설정 닫기"))
        // The first tap is sent at once, the second when the app leaves the screen.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        val usage = screens.waitFor {
            val installs = JSONObject(runBlocking { container.httpClient.getRaw("/api/v1/telemetry/usage") }).getJSONObject("installs")
            // Exactly one install is expected. The poll ends once that install's events include
            // the settings tab, the tap sent on leaving.
            installs.keys().asSequence().singleOrNull()?.let { installs.getJSONObject(it) }?.takeIf { it.getJSONObject("events").has("tab_settings") }
        }!!
        // Each tab was opened once, so each counter reads 1.
        assertEquals(listOf(1, 1), listOf(usage.getJSONObject("events").getInt("tab_carbook"), usage.getJSONObject("events").getInt("tab_settings")))
        // The stub must have recorded the phone role, this build's version name, and version code
        // 453.
        assertEquals(listOf("STANDALONE", BuildConfig.VERSION_NAME, 453), listOf(usage.getString("phoneRole"), usage.getString("appVersion"), usage.getInt("versionCode")))
    }

    @Test
    fun anAdminOpensTheMockRouteMapAndDrivesAPreset() = StubServer("nas_server.py").use { nas ->
        atTheDashboard(nas, "admin", "admin-5678")
        click(hasContentDescription("메뉴"))
        click(hasText("모의 경로 (관리자)"))
        showing(hasText("주행하기"))
        // Collects every WebView under the decor view by recursing into view groups; single() then
        // fails unless there is exactly one.
        fun webViews(v: View): List<WebView> = if (v is WebView) listOf(v) else (v as? ViewGroup)?.children?.flatMap { webViews(it) }?.toList().orEmpty()
        // The shadow records the last URL loaded, which must be the map page from the app's
        // assets.
        assertEquals("file:///android_asset/leaflet/map.html", shadowOf(webViews(compose.activity.window.decorView).single()).lastLoadedUrl)
        click(hasText("논현로 북진 (방지턱·카메라)"))
        // The preset's three points are joined along the roads by the router (the backend stand-in).
        val engine = container.mockRouteEngine
        val deadline = System.currentTimeMillis() + 10_000
        // Routing runs outside the Compose clock, so this polls with real sleeps for up to 10 s.
        // It waits until routing is idle and the route has more points than the three waypoints.
        while ((engine.state.value.routingBusy || engine.state.value.routePoints.size <= 3) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(3, engine.state.value.waypoints.size)
        assertTrue(engine.state.value.routePoints.size > 3)
        // Driving starts and hands back to the dashboard while the route drives on.
        click(hasText("주행하기"))
        showing(hasContentDescription("메뉴"))
        // The engine stays active after the dashboard returns, so the route keeps driving.
        assertTrue(engine.state.value.active)
    }

    @Test
    fun theSimulatorPanelDrivesTheDashboard() = StubServer("nas_server.py").use { nas ->
        atTheDashboard(nas, "driver01", "drive-1234")
        click(hasContentDescription("메뉴"))
        click(hasText("시뮬레이터") and hasClickAction())
        showing(hasText("테스트 시뮬레이터"))
        // A scenario sets the whole drive (a camera ahead at 76 km/h); gear and speed are then set by hand.
        click(hasText("카메라 근접"))
        val deadline = System.currentTimeMillis() + 10_000
        // The scenario applies asynchronously; this waits up to 10 s for any alert state other
        // than NORMAL.
        while (container.instrumentEngine.snapshot.value.alertState == AlertState.NORMAL && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(container.instrumentEngine.snapshot.value.alertState != AlertState.NORMAL)
        click(hasText("R") and hasClickAction())
        // The first node with a SetProgress action is the speed slider. Its action is called with
        // 37 directly instead of dragging it.
        showing(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(37f) }
        showing(hasText("37"))
        assertEquals(Gear.R, container.instrumentEngine.snapshot.value.gear)
    }

    @Test
    fun pairingOpenedFromSettingsIsForgottenAtLogoutSoTheNextLoginShowsTheDashboard() = StubServer("nas_server.py").use { nas ->
        atTheDashboard(nas, "driver01", "drive-1234")
        click(hasContentDescription(SubPage.SETTINGS.label) and hasClickAction())
        // performSemanticsAction calls the click handler directly, without injecting a touch.
        showing(hasText("차량 · 폰 페어링 열기") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        showing(hasText("← 설정으로"))
        runBlocking { container.authRepository.logout(null, false) }
        showing(hasText("Google 계정으로 시작"))
        // Signs in again through the same helper; the dashboard must show instead of the pairing
        // page that was open before logout.
        container.signedIn(nas, "driver01", "drive-1234")
        showing(hasContentDescription("메뉴"))
        assertEquals(0, compose.onAllNodes(hasText("← 설정으로")).fetchSemanticsNodes().size)
    }
}
