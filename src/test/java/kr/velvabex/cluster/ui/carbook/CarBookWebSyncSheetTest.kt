package kr.velvabex.cluster.ui.carbook

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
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
    private val compose = createComposeRule()

    // The app manifest has no bare ComponentActivity, which the compose rule launches.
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

    @Test
    fun keywordAndPaymentAppPickedInTheSheetReachTheBook() {
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        val book = container.carBookRepository
        compose.setContent { CarBookWebSyncSheet(container, book, null, {}) }
        compose.onNodeWithText("단어 추가").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput(" 워터 ")
        compose.onAllNodesWithText("단어 추가")[1].performClick()
        compose.waitForIdle()
        assertEquals("워터", book.state.value.naverPayMatchKeywords.last())
        compose.onNodeWithText("결제 앱 선택").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("chaevi")
        compose.onNodeWithText("채비 (CHAEVI)").performClick()
        compose.waitForIdle()
        assertEquals(setOf("com.chaevi.app"), book.state.value.paymentNotificationPackages)
        assertTrue(WebSyncRuntimeBus.manualSheetOpen.value)
    }
}
