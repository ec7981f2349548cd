/*
 * Hosts CarBookWebSyncSheet alone in a bare ComponentActivity, with a fresh AppContainer over the
 * plain Robolectric Application, and checks what the sheet writes into carBookRepository and when
 * its login modals close. The RuleChain registers that activity with the shadow package manager
 * before the compose rule launches it. The login tests find the modal's WebView among the window
 * manager's root views, take its WebViewClient and call its callbacks directly with chosen URLs;
 * idle then runs the main looper and lets compose settle so the modal's state changes can be seen.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import java.lang.reflect.Proxy
import java.time.Duration
import kr.velvabex.cluster.di.AppContainer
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

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CarBookWebSyncSheetTest {
    /**
     * Not a rule by itself: it runs inside the chain below, so the activity registration happens
     * before launch.
     */
    private val compose = createComposeRule()

    // The app manifest has no bare ComponentActivity, which the compose rule launches.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val name = ComponentName(context, ComponentActivity::class.java)
            Shadows.shadowOf(context.packageManager).apply {
                addActivityIfNotPresent(name)
                // The MAIN/LAUNCHER filter lets the launch intent the compose rule sends resolve
                // to the registered activity.
                addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
        }
    }).around(compose)

    @Test
    fun keywordAndPaymentAppPickedInTheSheetReachTheBook() {
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        val book = container.carBookRepository
        compose.setContent { CarBookWebSyncSheet(container, book, null, {}) }
        compose.onNodeWithText("단어 추가").performScrollTo().performClick()
        // Typed with spaces around it and expected back as "워터", so the sheet trims the word; only
        // the last keyword is checked, so any entries already in the list do not matter.
        compose.onNode(hasSetTextAction()).performTextInput(" 워터 ")
        // Index 1 is the confirm button of the dialog opened by the first tap; index 0 is still
        // the sheet's own button.
        compose.onAllNodesWithText("단어 추가")[1].performClick()
        compose.waitForIdle()
        assertEquals("워터", book.state.value.naverPayMatchKeywords.last())
        compose.onNodeWithText("결제 앱 선택").performScrollTo().performClick()
        // The typed text narrows the app list; the picked entry must be stored as its package
        // name, the only member of paymentNotificationPackages.
        compose.onNode(hasSetTextAction()).performTextInput("chaevi")
        compose.onNodeWithText("채비 (CHAEVI)").performClick()
        compose.waitForIdle()
        assertEquals(setOf("com.chaevi.app"), book.state.value.paymentNotificationPackages)
        // Showing the sheet alone must set this shared flag on WebSyncRuntimeBus.
        assertTrue(WebSyncRuntimeBus.manualSheetOpen.value)
    }

    @Test
    fun theTollLoginStaysOpenThroughItsOwnStartPageAndEndsOnALaterHit() {
        val client = openLogin(0)
        // An intercepted request before any page start has been reported leaves the modal open.
        client.shouldInterceptRequest(web, request("https://www.hipass.co.kr/api/cardlist/hibasslist.do"))
        idle()
        compose.onNodeWithText("하이패스 로그인").assertExists()
        client.onPageStarted(web, "https://www.hipass.co.kr/api/cardlist/hibasslist.do", null)
        // Once onPageStarted has reported the first page, a request to a different path is the
        // later hit that closes the modal.
        client.shouldInterceptRequest(web, request("https://www.hipass.co.kr/api/paymentlist.do"))
        idle()
        compose.onNodeWithText("하이패스 로그인").assertDoesNotExist()
    }

    @Test
    fun anEvLoginEndsOnItsFirstPagePastTheSignInFormAndStartsTheSync() {
        // Index 2 picks the third "로그인 / 쿠키 갱신" button in tree order.
        val client = openLogin(2)
        // A finished load of the sign-in form itself keeps the modal open; the next finished page
        // past the form closes it and starts collection, shown as "수집 중…".
        client.onPageFinished(web, "https://www.ev.or.kr/mem/loginForm.do")
        idle()
        compose.onNodeWithText("EV 충전소 (ev.or.kr) 로그인").assertExists()
        client.onPageFinished(web, "https://www.ev.or.kr/main.do")
        idle()
        compose.onNodeWithText("EV 충전소 (ev.or.kr) 로그인").assertDoesNotExist()
        compose.onNodeWithText("수집 중…").assertExists()
    }

    private lateinit var web: WebView

    // Opens the login modal of the sheet's n-th source and returns its web view's client.
    private fun openLogin(n: Int): WebViewClient {
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        // Guarded because WorkManager.initialize may run only once in a process.
        if (!WorkManager.isInitialized()) WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build())
        compose.setContent { CarBookWebSyncSheet(container, container.carBookRepository, null, {}) }
        compose.onAllNodesWithText("로그인 / 쿠키 갱신")[n].performScrollTo().performClick()
        compose.waitForIdle()
        // Depth-first walk that returns the first WebView found under a view, or null.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // windowViews holds every root view added to the window manager, so a WebView in a window
        // apart from the activity's is found too.
        web = WindowManagerGlobal.getInstance().windowViews.firstNotNullOf { find(it) }
        return web.webViewClient
    }

    /**
     * A dynamic proxy stands in for the interface: getUrl answers the given URL and any other call
     * returns null, so only the URL reaches the client.
     */
    private fun request(url: String) = Proxy.newProxyInstance(WebResourceRequest::class.java.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "getUrl") Uri.parse(url) else null
    } as WebResourceRequest

    private fun idle() {
        // idleFor advances the paused main looper by 2 seconds, running posted and delayed tasks
        // due within that span before compose settles.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.waitForIdle()
    }
}
