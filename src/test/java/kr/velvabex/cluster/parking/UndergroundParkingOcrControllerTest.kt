/*
 * UndergroundParkingOcrController is driven by telemetry ticks. Losing GPS while creeping in D
 * binds the camera. One frame with known text is then handed to the analyzer, and shifting to P
 * must report the floor and pillar. The parked frame must also be passed on as photo bytes. The
 * test supplies its own Image and ImageProxy and waits until the analyzer closes the frame before
 * it parks.
 */
package kr.velvabex.cluster.parking

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.media.Image
import android.os.Looper
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.vision.text.TextRecognition
import java.nio.ByteBuffer
import kr.velvabex.cluster.core.model.Gear
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UndergroundParkingOcrControllerTest {
    /**
     * A minimal Image with a fixed 64×48 size and no planes. It only serves as the key that the
     * recognized text is attached to.
     */
    private class PillarPicture : Image() {
        override fun getFormat() = 35
        override fun getWidth() = 64
        override fun getHeight() = 48
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = emptyArray()
        override fun close() {}
    }

    /**
     * An ImageProxy around the picture that records close(), so the test can tell when the
     * analyzer is done with it. It has one plane of 1024 bytes, and toBitmap returns a blank 64×48
     * bitmap.
     */
    private class Frame(private val picture: Image) : ImageProxy {
        var closed = false
        override fun close() { closed = true }
        override fun getImageInfo() = ImageInfo { 0 }
        override fun getImage() = picture
        override fun getPlanes() = arrayOf(ImageProxy.PlaneProxy { ByteBuffer.wrap(ByteArray(1024) { 0x70 }) })
        override fun toBitmap(): Bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun pillarReadWhileCrawlingUndergroundIsReportedWhenParked() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        var detected: String? = null
        var photo: ByteArray? = null
        val controller = UndergroundParkingOcrController(app, onParkingPillarDetected = { detected = it }, onParkingFrameCaptured = { photo = it })

        // GPS lost while creeping in D: the camera is bound and the analyzer waits for frames.
        controller.onTelemetryTick(true, Gear.D, 8, gpsValid = false)
        // Runs the main-looper work posted by the camera bind before a frame is delivered.
        shadowOf(Looper.getMainLooper()).idle()
        val picture = PillarPicture()
        // Attaches the sign text to this picture, so recognizing this frame returns floor, pillar
        // and a plate line.
        TextRecognition.givePicture(picture, "B3\nA-5\n12가3456")
        val frame = Frame(picture)
        ProcessCameraProvider.getInstance(app).get().deliverFrame(frame)
        val deadline = System.currentTimeMillis() + 5_000
        // Waits up to 5 s for the analyzer to close the frame, idling the main looper between 20
        // ms sleeps so results posted there are delivered.
        while (!frame.closed && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Parking in P at 0 km/h is what makes the controller report the pillar read earlier.
        controller.onTelemetryTick(true, Gear.P, 0, gpsValid = false)
        // The floor and pillar are joined with " · ", and A-5 is padded to A-05, as
        // ParkingPillarTextParser produces them.
        assertEquals("B3층 · A-05", detected)
        // The parked frame is handed on for the photo save too.
        assertTrue(photo!!.isNotEmpty())
    }
}
