/*
 * Builds four components in one vertical LinearLayout on a real Activity, gives each a value, and
 * checks what ends up in their TextViews. The shared NaviStateHolder view state is switched
 * between DriveTouch and DriveNormal around the adds. It is set back to DriveTouch before the zoom
 * view rechecks its visibility and its zoom-in button is clicked. The whole window is then
 * measured at the device size and drawn to a PNG, and the collected texts are asserted.
 */
package com.brisavik.knsdk.ui.component

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.drawToBitmap
import com.brisavik.knsdk.KNDirNameType
import com.brisavik.knsdk.KNRGCode
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNDirection
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.view.KNNaviViewState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each component inflates its layout and shows the value it is given; the screen is saved as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class KNComponentViewsTest {
    private lateinit var activity: Activity
    private lateinit var column: LinearLayout

    @Before
    fun setUp() {
        // NaviStateHolder is reached as a static holder, so the state set here stays in force for
        // every component created until the test changes it, and it carries over to later tests.
        NaviStateHolder.naviViewState = KNNaviViewState.DriveTouch
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(column)
    }

    /**
     * Adds the view to the column before calling initialize, then returns the same view so callers
     * can chain apply on it.
     */
    private fun <T : KNComponentView> add(view: T): T = view.also { column.addView(it); it.initialize() }

    /**
     * Collects text depth-first in child order: a TextView gives its own text, a ViewGroup gives
     * the texts of all its children, and any other view gives nothing. For example, a column
     * holding a group with two TextViews yields both strings in order.
     */
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString()) else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun componentsShowWhatTheyAreGiven() {
        // Counted by the zoom delegate below; the test expects exactly one zoom-in, from the
        // single click.
        var zoomedIn = 0
        val zoom = add(KNComponentZoomView(activity)).apply {
            delegate = object : KNComponentZoomViewDelegate {
                override fun zoomViewWillZoomIn() { zoomedIn++ }
                override fun zoomViewWillZoomOut() {}
            }
        }
        NaviStateHolder.naviViewState = KNNaviViewState.DriveNormal
        val speed = add(KNComponentSpeedView(activity)).apply { gpsMatched = KNGPSData().apply { valid = true; speed = 87 } }
        val info = add(KNComponentInfoView(activity)).apply { infoType = KNComponentInfoType.Rest }
        val here = KNLocation(DoublePoint(0.0, 0.0), 1)
        // The turn lies at (300, 400) and the car at (0, 0), so the straight distance is sqrt(300²
        // + 400²) = 500, the figure asserted at the end.
        val turn = KNDirection(0, KNLocation(DoublePoint(300.0, 400.0), 2), KNRGCode.KNRGCode_LeftTurn, "Gangnam Stn",
            listOf("Seoul Stn"), KNDirNameType.values()[0], 0, 0)
        val cur = add(KNComponentCurDirectionView(activity)).apply { direction = turn; curLocation = here }
        NaviStateHolder.naviViewState = KNNaviViewState.DriveTouch
        zoom.checkVisibility()
        zoom.findViewById<View>(com.brisavik.knsdk.R.id.zoom_in_btn).performClick()
        // 1233 × 2673 px is the configured 411dp × 891dp screen at xxhdpi, three pixels per dp.
        activity.window.decorView.run { measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY)); layout(0, 0, 1233, 2673) }
        File(File("target/screens").apply { mkdirs() }, "knsdk-components.png").outputStream().use {
            activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("components: " + texts(column))

        assertEquals(1, zoomedIn)
        // single() also fails if the speed view holds more or fewer than one TextView.
        assertEquals("87", texts(speed).single())
        assertTrue(texts(info).contains(activity.getString(com.brisavik.knsdk.R.string.info_rest)))
        assertTrue(texts(cur).toString(), texts(cur).any { it.contains("Seoul Stn") })
        assertTrue(texts(cur).toString(), texts(cur).contains("500"))
    }
}
