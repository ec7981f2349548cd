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
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kr.velvabex.cluster.di.AppContainer
import org.junit.Assert.assertEquals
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
class CarBookScreenTest {
    private val compose = createComposeRule()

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
    fun aChargeAddedFromThePageShowsInTheLedgerAndTheMonthTotal() {
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        compose.setContent { CarBookScreen(container, {}) }
        compose.onNodeWithText("+ 충전").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("동네 급속")
        fields[1].performTextInput("12300")
        compose.onNodeWithText("저장").performClick()
        compose.onNodeWithText("충전·지출").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("12,300원").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("⚡ 동네 급속").assertExists()
        val ym = java.time.YearMonth.now()
        assertEquals(12_300L, container.carBookRepository.state.value.monthSummary(ym.year, ym.monthValue, 0.0).totalChargeCostWon)
    }
}
