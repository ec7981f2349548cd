/*
 * Renders ChargerGuideFullScreen in a bare ComponentActivity against the StubServer run from
 * nas_server.py and checks what the guide shows from the backend's answers. loggedIn switches
 * settings to LOCAL_DEV on the server's URL with home charger coordinates, waits until
 * activeBaseUrl follows and only then logs in, all before setContent, so the screen's first
 * fetches go to that server with a session. Tests then wait on visible text through shows, compare
 * node positions for list order, or call the comment helpers directly to run the jobs the comments
 * dialog runs.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.drawToBitmap
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.theme.VelvaBexTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChargerGuideFullScreenTest {
    /**
     * Wrapped by the chain below instead of being a rule itself, so the activity is registered
     * before launch.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val name = ComponentName(context, ComponentActivity::class.java)
            Shadows.shadowOf(context.packageManager).apply {
                addActivityIfNotPresent(name)
                addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
        }
    }).around(compose)

    /**
     * A non-asserting check that returns false when no node matches, for use inside waitUntil.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The container pointed at the backend stand-in, logged in as driver01, home set at the 래미안 complex. */
    private fun loggedIn(nas: StubServer) = AppContainer(ApplicationProvider.getApplicationContext()).also { container ->
        runBlocking {
            container.settingsRepo.update {
                it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl,
                    homeChargerName = "래미안 아파트", homeChargerLat = 37.4960, homeChargerLon = 127.0300)
            }
            // settings is a flow; first suspends until the update is visible as activeBaseUrl, so
            // the login call goes to the server and not to the URL active before.
            container.settingsRepo.settings.first { it.activeBaseUrl == nas.baseUrl }
            container.authRepository.login("driver01", "drive-1234", true)
        }
    }

    @Test
    fun homeApartmentComplexStatusComesFromTheBackend() = StubServer("nas_server.py").use { nas ->
        val container = loggedIn(nas)
        compose.setContent { ChargerGuideFullScreen(container, {}) }
        // The home total adds both kinds: 완속 2/6 plus 급속 1/1 gives 3 free of 7.
        compose.waitUntil(10_000) { shows("빈자리 3/7대") }
        assertTrue(shows("완속 2/6") && shows("급속 1/1"))
        compose.onNodeWithText("상세 2").performClick()
        compose.onNodeWithText("차지비 · B1").assertExists()
        // The complex's zscode the backend answered is kept for the next lookups.
        compose.waitUntil(5_000) { container.settingsRepo.settings.value.homeChargerZscode == "11680" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h1300dp-xxhdpi")
    fun restAreasAlongTheRouteComeFromTheBackendAndThePageIsSaved(): Unit = StubServer("nas_server.py").use { nas ->
        val container = loggedIn(nas)
        // Gives the route an end point, so rest areas can be filtered by distance from the line to
        // it; the two nulls leave the remaining arguments unset.
        container.tbtNavEngine.applyManualDestinationOverride("부산역", 35.1151, 129.0415, null, null)
        // Only this test wraps the screen in VelvaBexTheme, for the saved PNG.
        compose.setContent { VelvaBexTheme { ChargerGuideFullScreen(container, {}) } }
        // 안성 is 3.5 km off the home-to-Busan line, 천안삼거리 9.2 km: only 안성 is within 4 km.
        compose.waitUntil(10_000) { shows("경로상 휴게소 실시간 빈자리 (1)") && shows("시청 공영주차장 급속") && shows("빈자리 3/7대") }
        compose.onNodeWithText("안성휴게소(부산방향)").assertExists()
        val file = File(File("target/screens").apply { mkdirs() }, "charger-guide.png")
        compose.waitForIdle()
        file.outputStream().use { compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun aTypeTurnedOffLeavesTheListAtOnceAndTheMembershipPreferenceOrdersIt() = StubServer("nas_server.py").use { nas ->
        val container = loggedIn(nas)
        compose.setContent { ChargerGuideFullScreen(container, {}) }
        compose.waitUntil(10_000) { shows("강남 슈퍼차저") && shows("시청 공영주차장 급속") }
        // positionInRoot.y is the node's top edge in root coordinates; a smaller value means the
        // entry is listed earlier.
        fun top(name: String) = compose.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y
        // 회원 요금 우선 is on: 여의도 (member rate, 9.7 km from home) comes before 시청 (9.1 km)
        assertTrue(top("여의도 환승센터 급속") < top("시청 공영주차장 급속"))
        // the preferred types are 슈퍼차저 and DC콤보: 강남 (Supercharger, NACS) leaves with 슈퍼차저 off
        compose.onNodeWithText("슈퍼차저").performScrollTo().performClick()
        compose.waitUntil(10_000) { !shows("강남 슈퍼차저") && shows("시청 공영주차장 급속") }
        // With the membership preference off the list falls back to distance, so 시청 at 9.1 km
        // moves ahead of 여의도 at 9.7 km.
        compose.onNodeWithText("회원 요금 우선").performScrollTo().performClick()
        compose.waitUntil(10_000) { top("시청 공영주차장 급속") < top("여의도 환승센터 급속") }
    }

    @Test
    fun commentsArePostedListedDeletedAndABlockedAuthorIsHidden() = StubServer("nas_server.py").use { nas ->
        val container = loggedIn(nas)
        compose.setContent { ChargerGuideFullScreen(container, {}) }
        compose.waitUntil(10_000) { shows("시청 공영주차장 급속") }
        // The comment jobs as the comments dialog runs them: post, reload through fetchComments, delete, block.
        val api = "${nas.baseUrl}/api/v1/ev-chargers"
        // Taken after login, so this is driver01's token, used below for driver01's post, the
        // delete and the block.
        val token = container.authRepository.currentToken
        // ChargerGuideMemoryCache was filled by the screen's load, so the station's id is one the
        // backend knows.
        val station = ChargerGuideMemoryCache.items.first { it.name == "시청 공영주차장 급속" }
        val comments = mutableStateOf<List<ChargerCommentItem>>(emptyList())
        // -1 marks "not answered yet"; reload resets it each time, so waitUntil ends only when
        // fetchComments reports a count, even 0.
        var count = -1
        fun reload(): List<String> {
            count = -1
            // GlobalScope lets the fetch run on after this call returns; completion is seen
            // through the count callback, not by joining.
            fetchComments(GlobalScope, mutableStateOf(container.settingsRepo.settings.value), { count = it }, mutableStateOf(false), station, container, comments)
            compose.waitUntil(10_000) { count >= 0 }
            return comments.value.map { it.text }
        }
        fun post(user: String, text: String, token: String?) = runBlocking {
            postJson("$api/comments", JSONObject().put("stationId", station.id).put("username", user).put("text", text), token)
        }
        // "tok-other" is the token the second user posts with.
        assertTrue(post("other01", "광고 글", "tok-other"))
        // The pause gives the two posts distinct times; the expected list shows the later one
        // first.
        Thread.sleep(5)
        assertTrue(post("driver01", "2번 충전기 고장", token))
        assertEquals(listOf("2번 충전기 고장", "광고 글"), reload())
        // Index 0 is driver01's own comment, the newest; the username goes as a query parameter
        // along with the token.
        assertTrue(runBlocking { deleteJson("$api/comments/${comments.value[0].id}?username=driver01", token) })
        assertEquals(listOf("광고 글"), reload())
        // After driver01 blocks other01, that user's remaining comment is filtered out of the list
        // as well.
        assertTrue(runBlocking { postJson("$api/users/block", JSONObject().put("targetUsername", "other01"), token) })
        assertEquals(emptyList<String>(), reload())
    }
}
