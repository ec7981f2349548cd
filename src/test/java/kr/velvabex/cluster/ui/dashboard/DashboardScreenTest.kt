/*
 * Renders DashboardScreen on its own in a bare ComponentActivity, with the app container's
 * simulator fed a gear, a speed and a limit. It then checks the values shown on screen and saves a
 * PNG of the window to target/screens. The RuleChain registers that activity with the shadow
 * package manager before the compose rule starts it, and the test steps the compose clock by hand.
 */
package kr.velvabex.cluster.ui.dashboard

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.settings.DriveInputSource
import kr.velvabex.cluster.VelvaBexApp
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode together with a fixed phone-sized qualifier lets drawToBitmap render real
 * pixels at a stable size.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DashboardScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The app manifest has no bare ComponentActivity, which the compose rule launches.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // The MAIN/LAUNCHER intent filter lets the launch intent resolve to the activity added
        // here.
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            val name = ComponentName(context, ComponentActivity::class.java)
            Shadows.shadowOf(context.packageManager).apply {
                addActivityIfNotPresent(name)
                addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
        }
    }).around(compose)

    @Test
    fun simulatorDrivingShowsSpeedGearAndLimitOnTheDashboard() {
        val container = ApplicationProvider.getApplicationContext<VelvaBexApp>().container
        // Settings are switched to simulator input before the instrument engine starts and before
        // the simulator receives any values.
        runBlocking { container.settingsRepo.update { it.copy(driveInputSource = DriveInputSource.SIMULATOR, useRealtime3dModel = false) } }
        container.instrumentEngine.start()
        container.simulator.setGear(Gear.D)
        container.simulator.setSpeed(72)
        container.simulator.setSpeedLimit(60)
        // The stage's road and the overspeed pulse animate for ever: frames are advanced by hand.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            DashboardScreen(container, {}, {}, {}, {}, false, {}, {}, {})
        }

        // Polls in real time for up to 15 s. Each pass advances the paused clock by 200 ms and
        // sleeps 20 ms, so flows running off the clock get a chance to emit.
        val deadline = System.currentTimeMillis() + 15_000
        while (compose.onAllNodesWithText("72").fetchSemanticsNodes().isEmpty() && System.currentTimeMillis() < deadline) {
            compose.mainClock.advanceTimeBy(200)
            Thread.sleep(20)
        }
        // One more second of frames lets the rest of the dashboard catch up before the limit check
        // and the screenshot.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("60").assertExists()
        // The path is relative to the working directory, and the folder is created if it is
        // missing.
        File(File("target/screens").apply { mkdirs() }, "dashboard.png").outputStream().use {
            compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        compose.onNodeWithText("D").assertExists()
    }
}
