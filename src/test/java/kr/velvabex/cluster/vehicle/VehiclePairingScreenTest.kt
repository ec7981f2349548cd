/*
 * Drives VehiclePairingScreen through the Compose test rule to pair a car by the TESSIE method,
 * with tessieClient pointed at StubServer on vehicle_server.py. The test clicks through the method
 * choice, key entry and vehicle fetch, and checks the confirmation screen. It then saves and reads
 * the stored profile back from vehicleRepository.
 */
package kr.velvabex.cluster.vehicle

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
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.ui.pairing.VehiclePairingScreen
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
class VehiclePairingScreenTest {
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

    /**
     * True when at least one node shows the text; unlike onNodeWithText, it does not fail on zero
     * or several matches.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pairingByTessieFromSettingsSavesThePairedCar() = StubServer("vehicle_server.py").use { srv ->
        val container = runBlocking { containerOnBackend("http://127.0.0.1:1") }
        container.tessieClient.baseUrl = srv.baseUrl
        var done = false
        compose.setContent { VehiclePairingScreen(container, { done = true }, true, {}) }

        compose.onNodeWithText(VehicleLinkMethod.TESSIE.label).performClick()
        compose.onNodeWithText("다음").performClick()
        // onNode needs exactly one match, so the key goes into the single text-input node on this
        // step.
        compose.onNode(hasSetTextAction()).performTextReplacement("tessie-demo-key")
        compose.onNodeWithText("차량 불러오기").performClick()
        compose.waitUntil(10_000) { shows("차량 확인") }
        assertTrue(shows("하얀 모델3") && shows("5YJ3E1EA7RF000001") && shows("배터리 78% · 339km"))

        compose.onNodeWithText("다음").performClick()
        // The save button may sit below the visible area, so the test scrolls to it before
        // clicking.
        compose.onNodeWithText("저장").performScrollTo().performClick()
        compose.waitUntil(10_000) { done }
        val profile = runBlocking { container.vehicleRepository.awaitProfile() }
        // The profile should be paired, with the fetched VIN, the TESSIE method and the fetched
        // battery of 78%.
        assertEquals(listOf<Any?>(true, "5YJ3E1EA7RF000001", VehicleLinkMethod.TESSIE, 78), listOf(profile.isPaired, profile.vin, profile.linkMethod, profile.lastBatteryPercent))
    }
}
