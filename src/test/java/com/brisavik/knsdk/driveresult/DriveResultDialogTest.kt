/*
 * Builds a one-road trip and shows DriveResultDialog in a Robolectric activity, advancing the main
 * looper so the dialog lays out and its count moves. It then writes a PNG of the dialog to
 * target/screens and checks the shown texts, the count and the arrival image before tapping the
 * close bar. Native graphics mode and a fixed screen qualifier let drawToBitmap render real pixels
 * at a set size.
 */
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
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.trip.kntrip.KNTrip
import com.brisavik.knsdk.trip.kntrip.knroute.KNPolyline
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteGeometry
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteLink
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource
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
    /**
     * Collects the text of every TextView under v depth-first in child order; views that are
     * neither a TextView nor a ViewGroup add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString()) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun opensWithSummaryAndClosesWithCallback() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // A 30 km route at 100 km/h with a 2,400 won toll, driven from 1 km in to its end.
        val route = KNRoute(
            KNRouteSource.KNRouteSource_Network, null,
            KNRouteGeometry(KNPolyline((0..3).map { IntPoint(0, it * 10000) }), intArrayOf(0, 10000, 20000, 30000)),
            (0..2).map { KNRouteLink(it.toLong(), it, it + 1, 1, 1, 0, 0, "Gyeongbu Expy", 100, 1) }, null, 30000
        ).apply { totalCost = 2400 }
        val trip = KNTrip(KNPOI("Home", IntPoint(0, 30000)), null, null, "t1", route)
        // Two location updates, 1 km in and then at 30000 on the last link, give the trip a start
        // and an end.
        trip.curLocation = KNLocation(DoublePoint(0.0, 1000.0), route, 1000, 0, 0)
        trip.curLocation = KNLocation(DoublePoint(0.0, 30000.0), route, 30000, 2, 3)
        var closed = 0
        // dismissCallback counts its calls, so a close that fires twice would show up as 2.
        val dialog = DriveResultDialog(trip, 1000, 7, false).apply { dismissCallback = { closed++ } }
        dialog.show(activity.supportFragmentManager, "result")
        // Runs what showing the dialog posted to the main thread.
        ShadowLooper.idleMainLooper()
        // Advances the looper clock by 1.5 s so the dialog's count has ticked before it is read.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS)

        val root = dialog.dialog!!.window!!.decorView
        File(File("target/screens").apply { mkdirs() }, "knsdk-drive-result.png").outputStream().use {
            root.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val shown = texts(root)
        println("drive result: $shown")
        // "18분 0초" matches 30 km at 100 km/h: 0.3 h, which is 18 minutes.
        assertTrue(shown.toString(), shown.containsAll(listOf("30km", "18분 0초", "2,400원", "통행료", "닫기")))
        // After 1.5 s of looper time the count text reads "19".
        assertEquals("19", root.findViewById<TextView>(R.id.dialog_drive_result_count_text).text.toString())
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.dialog_drive_result_arrive_img_view).visibility)

        // A tap on the close bar, followed by idling the looper, should fire dismissCallback
        // exactly once.
        root.findViewById<View>(R.id.dialog_drive_result_close_bottom_view).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, closed)
    }
}
