/*
 * Drives the car app service through the same binder calls a car host would make, then checks both
 * the template it returns and the pixels it draws. A helper turns each asynchronous
 * IOnDoneCallback reply into a direct return value by idling the main looper. That keeps the
 * lifecycle calls strictly in order: handshake, create, start, resume. The stub app host captures
 * the surface callback the screen registers. The test then offers a surface backed by a bitmap and
 * samples that bitmap once frames have been posted.
 */
package kr.velvabex.cluster.auto

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.location.Location
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import android.os.IBinder
import android.os.Looper
import androidx.car.app.CarAppService
import androidx.car.app.HandshakeInfo
import androidx.car.app.IAppHost
import androidx.car.app.IAppManager
import androidx.car.app.ICarApp
import androidx.car.app.ICarHost
import androidx.car.app.IOnDoneCallback
import androidx.car.app.ISurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.TemplateWrapper
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.serialization.Bundleable
import androidx.car.app.versioning.CarAppApiLevels
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.settings.DriveInputSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Plays the car host: binds the service, hands shake, creates and starts the app, asks for the template and offers a surface. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VelvaBexCarAppServiceTest {
    /**
     * Runs one host-side binder call and waits for its reply. The stub records success or failure,
     * idling the main looper lets queued work answer, and getOrThrow returns the unwrapped
     * Bundleable payload or throws. If no reply has arrived after the idle, result is still null
     * and the !! fails the test.
     */
    private fun call(block: (IOnDoneCallback) -> Unit): Any? {
        var result: Result<Any?>? = null
        block(object : IOnDoneCallback.Stub() {
            override fun onSuccess(response: Bundleable?) { result = Result.success(response?.get()) }
            // A failure reply becomes an AssertionError carrying the unwrapped payload, so any
            // host call the app rejects fails the test at that call.
            override fun onFailure(response: Bundleable?) { result = Result.failure(AssertionError(response?.get())) }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return result!!.getOrThrow()
    }

    @Test
    fun theHostGetsTheNavigationTemplateAndTheClusterIsDrawnOnTheCarSurface() {
        val app = ApplicationProvider.getApplicationContext<VelvaBexApp>()
        // A debug build, as the tests run, accepts any host.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // runBlocking waits for the settings write, so the simulator is already the drive input
        // before the service is created; gear D at 72 km/h gives the cluster something to draw.
        runBlocking { app.container.settingsRepo.update { it.copy(driveInputSource = DriveInputSource.SIMULATOR) } }
        app.container.simulator.setGear(Gear.D)
        app.container.simulator.setSpeed(72)

        var surfaceCallback: ISurfaceCallback? = null
        val appHost = object : IAppHost.Stub() {
            override fun invalidate() {}
            override fun showToast(text: CharSequence?, duration: Int) {}
            // The one host hook the test keeps: the screen hands over its surface callback here,
            // and it is checked and used after the template step.
            override fun setSurfaceCallback(callback: ISurfaceCallback?) { surfaceCallback = callback }
            override fun sendLocation(location: Location?) {}
            override fun showAlert(alert: Bundleable?) {}
            override fun dismissAlert(alertId: Int) {}
            override fun openMicrophone(request: Bundleable?): Bundleable? = null
        }
        val carHost = object : ICarHost.Stub() {
            override fun startCarApp(intent: Intent?) {}
            // Only the app host is served; any other host type gets null.
            override fun getHost(type: String?): IBinder? = if (type == "app") appHost else null
            override fun finish() {}
        }

        val service = Robolectric.buildService(VelvaBexCarAppService::class.java).create().get()
        val carApp = ICarApp.Stub.asInterface(service.onBind(Intent(CarAppService.SERVICE_INTERFACE)))
        // Each lifecycle step waits for its reply before the next is sent, so the calls arrive in
        // the order a host sends them; the handshake declares API level 7.
        call { carApp.onHandshakeCompleted(Bundleable.create(HandshakeInfo("com.google.android.projection.gearhead", CarAppApiLevels.LEVEL_7)), it) }
        call { carApp.onAppCreate(carHost, Intent(), app.resources.configuration, it) }
        call { carApp.onAppStart(it) }
        call { carApp.onAppResume(it) }

        val appManager = call { carApp.getManager("app", it) } as IAppManager
        // The app manager returns the current template in a wrapper; the cast fails the test if
        // the top screen is not a navigation template.
        val template = (call { appManager.getTemplate(it) } as TemplateWrapper).template as NavigationTemplate
        assertEquals(listOf("TEST 중지", "🔊 음성ON"), template.actionStrip!!.actions.map { it.title.toString() })

        assertNotNull("the screen asks for the map surface when it starts", surfaceCallback)
        // The car's display: a surface whose canvas draws into a bitmap (Robolectric's own surfaces have no pixels).
        val frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
        var posted = 0
        // The overrides make the surface report itself valid, hand out a canvas on the bitmap and
        // count each post.
        val display = object : Surface(SurfaceTexture(0)) {
            override fun isValid() = true
            override fun lockCanvas(inOutDirty: Rect?) = Canvas(frame)
            override fun unlockCanvasAndPost(canvas: Canvas) { posted++ }
        }
        // The container gives the app the display as 800 by 480 at density 160, matching the
        // bitmap.
        call { surfaceCallback!!.onSurfaceAvailable(Bundleable.create(SurfaceContainer(display, 800, 480, 160)), it) }
        // The render loop draws about every 33 ms on its own thread.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for three posted frames and gives up after ten seconds, leaving the
        // assertion below to report the failure.
        while (posted < 3 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue("frames are posted to the car surface", posted >= 3)
        // Keeps the last drawn frame as a PNG under target/screens so it can be looked at after
        // the run.
        File(File("target/screens").apply { mkdirs() }, "car-cluster.png").outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Samples every eighth pixel on both axes, 100 columns by 60 rows, and collects the 6,000
        // colours into a set.
        val colours = (0 until 800 step 8).flatMap { x -> (0 until 480 step 8).map { y -> frame.getPixel(x, y) } }.toSet()
        assertTrue("the frame has the cluster drawn on it, not one flat colour", colours.size > 10)
    }
}
