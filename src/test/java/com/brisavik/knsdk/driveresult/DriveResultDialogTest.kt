package com.brisavik.knsdk.driveresult

import android.app.Application
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.drawToBitmap
import androidx.fragment.app.FragmentActivity
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.objects.KNPOI
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.trip.kntrip.KNTrip
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** After a drive the result dialog opens with the drive's summary, counts down, and its close bar calls back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class DriveResultDialogTest {
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString()) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun opensWithSummaryAndClosesWithCallback() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val trip = KNTrip(KNPOI("Home", IntPoint(100, 200)), null, null, "t1", null)
        var closed = 0
        val dialog = DriveResultDialog(trip, 1000, 7, false).apply { dismissCallback = { closed++ } }
        dialog.show(activity.supportFragmentManager, "result")
        ShadowLooper.idleMainLooper()
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS)

        val root = dialog.dialog!!.window!!.decorView
        File(File("target/screens").apply { mkdirs() }, "knsdk-drive-result.png").outputStream().use {
            root.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val shown = texts(root)
        println("drive result: $shown")
        assertTrue(shown.toString(), shown.containsAll(listOf("통행료", "닫기")))
        assertEquals("19", root.findViewById<TextView>(R.id.dialog_drive_result_count_text).text.toString())
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.dialog_drive_result_arrive_img_view).visibility)

        root.findViewById<View>(R.id.dialog_drive_result_close_bottom_view).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, closed)
    }
}
