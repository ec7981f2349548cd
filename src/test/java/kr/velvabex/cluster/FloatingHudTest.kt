/*
 * Runs the floating HUD through the activity lifecycle under Robolectric. The app is logged in on
 * a local backend, with the simulator in gear D at 64 km/h, and then MainActivity is left and
 * resumed. Leaving must start FloatingNavOverlayService, whose window shows the speed over other
 * apps, and resuming must stop it. Robolectric only records service starts and stops in queues, so
 * the test drains old stops first and reads each queue right after the step it checks.
 */
package kr.velvabex.cluster

import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kr.velvabex.cluster.auth.LoginResult
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.settings.DriveInputSource
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.service.FloatingNavOverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingHudTest {
    @Test
    fun leavingTheAppInGearDShowsTheHudOverOtherAppsAndComingBackHidesIt() = StubServer("nas_server.py").use { nas ->
        val app = ApplicationProvider.getApplicationContext<VelvaBexApp>()
        // One container serves settings, login, simulator and engine, so the activity built later
        // sees the same state.
        val c = app.container
        runBlocking {
            c.settingsRepo.update {
                it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl,
                    driveInputSource = DriveInputSource.SIMULATOR, floatingOverlayEnabled = true)
            }
            // The settings update is asynchronous. Waiting until the active URL is the
            // StubServer's keeps the login below from reaching another endpoint.
            c.settingsRepo.settings.first { it.activeBaseUrl == nas.baseUrl }
            // The HUD is only started for a logged-in user here, so a failed login ends the test
            // at this point.
            assertTrue(c.authRepository.login("driver01", "drive-1234", true) is LoginResult.Success)
        }
        // Grants draw-over-other-apps in the shadow settings before the activity exists.
        ShadowSettings.setCanDrawOverlays(true)
        c.simulator.setGear(Gear.D)
        c.simulator.setSpeed(64)
        c.instrumentEngine.start()
        // Waits at most ten seconds for a snapshot carrying both D and 64. The HUD must read these
        // values, not the engine's starting ones.
        runBlocking { withTimeout(10_000) { c.instrumentEngine.snapshot.first { it.gear == Gear.D && it.speedKmh == 64 } } }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Each nextStoppedService call removes one record. Draining the stops left by setup means
        // the stop checked at the end can only come from resuming.
        while (shadowOf(app).nextStoppedService != null) Unit
        // Home pressed: the HUD service is started and puts its window over other apps.
        activity.userLeaving()
        // Pops the first service started after userLeaving, which must be the HUD service.
        val started = shadowOf(app).nextStartedService
        assertEquals(FloatingNavOverlayService::class.java.name, started.component?.className)
        // Robolectric records the start but does not run the service. Creating it with the same
        // intent runs its onCreate.
        Robolectric.buildService(FloatingNavOverlayService::class.java, started).create()
        // Runs work posted to the main looper, such as adding the window.
        shadowOf(Looper.getMainLooper()).idle()
        // The shadow window manager lists every view added to it. Exactly one TextView must be
        // among them, or single() throws.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        assertEquals("64 km/h", (windows.filterIsInstance<TextView>().single()).text.toString())

        // Back in the app: the HUD is stopped.
        activity.pause().resume()
        // The first stop recorded after pause and resume must be the HUD service.
        assertEquals(FloatingNavOverlayService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }
}
