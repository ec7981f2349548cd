/*
 * Puts four guidance components and the highway mode button into one vertical column on an
 * Activity, with the car at the origin and each guided object 240 ahead. Each component gets its
 * value, and the road event and highway mode buttons are clicked. After drawing the window to a
 * PNG, the test checks each component's visibility and text and that each delegate got exactly one
 * call. The shared NaviStateHolder flags set for the highway button are turned off at the end,
 * since they outlive the test.
 */
package com.brisavik.knsdk.ui.component

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.drawToBitmap
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.guidance.knguidance.citsguide.objects.KNCits
import com.brisavik.knsdk.guidance.knguidance.citsguide.objects.KNCitsTrafSignalSpatState
import com.brisavik.knsdk.guidance.knguidance.citsguide.objects.KNCitsTrafSignalSpatType
import com.brisavik.knsdk.guidance.knguidance.citsguide.objects.KNCits_TrafSignal
import com.brisavik.knsdk.guidance.knguidance.citsguide.objects.KNCits_TrafSignalSpat
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNLane
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNLane_LaneInfo
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNRoadEvent
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafetyCode
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafety_Camera
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.view.KNNaviViewState
import com.brisavik.knsdk.ui.view.KNTextView
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The lane, traffic light and road event components show the guidance they are given; the screen is saved as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class KNGuidanceComponentsTest {
    @Test
    fun laneSignalAndRoadEventShowTheirValues() {
        // Set before any component is built; NaviStateHolder is shared by all components and by
        // other tests.
        NaviStateHolder.naviViewState = KNNaviViewState.DriveNormal
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(column)
        val here = KNLocation(DoublePoint(0.0, 0.0), 1)
        // Straight ahead of here by 240, which the lane view shows as its distance.
        val ahead = KNLocation(DoublePoint(0.0, 240.0), 2)

        // As with the other views, it is added to the column before initialize is called.
        val lanes = KNDriveLaneView(activity).also { column.addView(it); it.initialize() }
        lanes.curLocation = here
        // Three lanes numbered 1 to 3; only the first is given highlightType 1.
        lanes.lane = KNLane(ahead, listOf(KNLane_LaneInfo(1, highlightType = 1), KNLane_LaneInfo(2), KNLane_LaneInfo(3)))
        val light = KNComponentTrafficLightView(activity).also { column.addView(it); it.initialize() }
        light.curLocation = here
        // A single straight-through green phase carrying 12345, which the assertion below expects
        // to appear as 12.
        light.cits = KNCits_TrafSignal(ahead, listOf(KNCits_TrafSignalSpat(KNCitsTrafSignalSpatType.KNCitsTrafSignalSpatType_Straight,
            KNCitsTrafSignalSpatState.KNCitsTrafSignalSpatState_Green, 12345)))
        val sign = KNComponentSignView(activity).also { column.addView(it); it.initialize() }
        sign.curLocation = here
        // The value 80 given here is the one the sign is expected to show as its main speed.
        sign.safety = KNSafety_Camera(ahead, KNSafetyCode.KNSafetyCode_SpeedViolationCamera, 7, 80)
        val tapped = mutableListOf<KNRoadEvent>()
        val yugo = KNComponentYugoView(activity).also { column.addView(it); it.initialize() }
        yugo.delegate = object : KNComponentYugoViewDelegate { override fun yugoViewClickBtn(event: KNRoadEvent) { tapped.add(event) } }
        // Start and end are 0 and 3,600,000 ms, one hour apart.
        val event = KNRoadEvent(3, "Road works", "Lane 2 closed", Date(0), Date(3_600_000))
        yugo.roadEvent = event
        // The click hands the set event to the delegate, so tapped ends up holding exactly that
        // object.
        yugo.findViewById<View>(R.id.yugo_btn).performClick()
        // Turned on before the highway button is built and reset at the end of the test.
        NaviStateHolder.highwayModeAvailable.value = true
        val modes = mutableListOf<KNNaviViewState>()
        val highway = KNComponentHighwayModeView(activity).also { column.addView(it); it.initialize() }
        highway.delegate = object : KNComponentHighwayModeViewDelegate { override fun highwayModeViewReqChangeViewMode(state: KNNaviViewState) { modes.add(state) } }
        highway.curLocation = here
        // The value is applied explicitly before the button's visibility is checked.
        highway.setComponentValue()
        assertEquals(View.VISIBLE, highway.visibility)
        // The click asks the delegate to change to DriveHighwayMode, which is checked below.
        highway.findViewById<View>(R.id.highway_mode_btn).performClick()

        // 1233 × 2673 px matches 411dp × 891dp at xxhdpi.
        activity.window.decorView.run { measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY)); layout(0, 0, 1233, 2673) }
        File(File("target/screens").apply { mkdirs() }, "knsdk-guidance-components.png").outputStream().use {
            activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }

        assertEquals(View.VISIBLE, lanes.visibility)
        assertEquals("240 m", lanes.findViewById<KNTextView>(R.id.lane_dist_text).text.toString())
        assertEquals(View.VISIBLE, light.visibility)
        assertEquals(View.VISIBLE, light.findViewById<View>(R.id.traffic_light_straight).visibility)
        assertEquals("12", light.findViewById<KNTextView>(R.id.traffic_light_time).text.toString())
        assertEquals(listOf(event), tapped)
        assertEquals(View.VISIBLE, sign.visibility)
        assertEquals("80", sign.findViewById<KNTextView>(R.id.sign_main_speed).text.toString())
        assertEquals(listOf(KNNaviViewState.DriveHighwayMode), modes)
        // Setting citsData is expected to hide the highway button.
        highway.citsData = KNCits(ahead)
        assertEquals(View.GONE, highway.visibility)
        // Both flags are reset, though only one was set, so the next test starts with neither on.
        NaviStateHolder.highwayModeAvailable.value = false
        NaviStateHolder.highwayModeRequested.value = false
    }
}
