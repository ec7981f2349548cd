/*
 * Checks the settings screen in a bare ComponentActivity in two ways. Picking a theme and a phone
 * role stores them and the pairing button calls its callback, and back still closes settings after
 * the close button has scrolled away. A third test starts MainActivity under VelvaBexApp and
 * follows the window's keep-screen-on flag as the setting is toggled. The RuleChain registers
 * ComponentActivity with the shadow package manager before createComposeRule launches it.
 */
package kr.velvabex.cluster.ui.settings

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.MainActivity
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.core.settings.ClusterThemeMode
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsScreenTest {

    private val compose = createComposeRule()

    // The app manifest has no bare ComponentActivity, which the compose rule launches.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // The MAIN/LAUNCHER filter lets the compose rule's launch intent resolve to the activity
        // added here.
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val name = ComponentName(context, ComponentActivity::class.java)
            Shadows.shadowOf(context.packageManager).apply {
                addActivityIfNotPresent(name)
                addIntentFilterForActivity(
                    name,
                    IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
                )
            }
        }
    }).around(compose)

    @Test
    fun pickingThemeAndPhoneRoleInSettingsSavesThemAndPairingOpens() {
        // Each test builds its own container, so the settings it writes are not shared with the
        // app's container.
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        var pairingOpened = false
        compose.setContent { SettingsScreen(container, {}, { pairingOpened = true }) }

        compose.onNodeWithText(ClusterThemeMode.DARK.label).performScrollTo().performClick()
        // The click only starts the save, so the test polls the settings state for up to 30 s.
        compose.waitUntil(30_000) { container.settingsRepo.settings.value.clusterThemeMode == ClusterThemeMode.DARK }
        compose.onNodeWithText(PhoneRole.MAIN_SENDER.label).performScrollTo().performClick()
        compose.waitUntil(30_000) { container.settingsRepo.settings.value.phoneRole == PhoneRole.MAIN_SENDER }
        compose.onNodeWithText("차량 · 폰 페어링 열기").performScrollTo().performClick()

        // awaitSettings returns the stored settings, which confirms the theme was persisted and
        // not only shown.
        assertEquals(ClusterThemeMode.DARK, runBlocking { container.settingsRepo.awaitSettings() }.clusterThemeMode)
        assertTrue(pairingOpened)
    }

    @Test
    fun backStillClosesSettingsOnceTheCloseButtonHasScrolledAway() {
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        var closed = 0
        // lateinit because the dispatcher only exists once the content is composed.
        lateinit var back: OnBackPressedDispatcher
        compose.setContent {
            // The test takes the dispatcher from the composition that hosts SettingsScreen, so the
            // back press reaches that screen's handler.
            back = LocalOnBackPressedDispatcherOwner.current!!.onBackPressedDispatcher
            SettingsScreen(container, { closed++ }, {})
        }
        compose.onNodeWithText("차량 · 폰 페어링 열기").performScrollTo()
        // assertDoesNotExist shows that the close button has left the tree, so only the back press
        // can close the screen.
        compose.onNodeWithText("← 설정 닫기").assertDoesNotExist()
        // The back press is sent on the UI thread.
        compose.runOnUiThread { back.onBackPressed() }
        // Exactly one close: more would mean the back press was handled twice.
        assertEquals(1, closed)
    }

    @Test
    @Config(application = VelvaBexApp::class)
    fun theActivityKeepsTheScreenOnOnlyWhileTheSettingSaysSo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val settings = (activity.application as VelvaBexApp).container.settingsRepo
        // Kotlin reads this as (flags and FLAG_KEEP_SCREEN_ON) != 0, because infix calls bind
        // tighter than !=.
        fun flagOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        // Stores the setting, then idles the main looper every 20 ms for up to 10 s until the
        // window flag matches. It returns the flag as it stands at the end.
        fun keptOn(setting: Boolean): Boolean {
            runBlocking { settings.update { it.copy(keepScreenOn = setting) } }
            val until = System.currentTimeMillis() + 10_000
            while (flagOn() != setting && System.currentTimeMillis() < until) {
                Shadows.shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return flagOn()
        }
        // The flag is checked off first and then on, so the on case must be a real change of the
        // flag.
        assertEquals(false, keptOn(false))
        assertTrue(keptOn(true))
    }
}
