package kr.velvabex.cluster.ui.control

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kr.velvabex.cluster.VelvaBexApp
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
class VehicleControlScreenTest {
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
    fun aSampleRuleAppliedFromTheHubIsListedAndSaved() {
        val container = ApplicationProvider.getApplicationContext<VelvaBexApp>().container
        compose.setContent { VehicleControlScreen(container, {}) }
        compose.onNodeWithText("출발 시 오늘 날씨·배터리 브리핑").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("출발 시 날씨·배터리 브리핑").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("preset_start_briefing"), container.automationRepository.state.value.rules.map { it.templateId })
    }
}
