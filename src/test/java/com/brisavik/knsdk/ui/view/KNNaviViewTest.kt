/*
 * Builds a KNNaviView inside a fresh Activity and drives it through view states. One test checks
 * which components show in DriveTouch, where they and the map are laid out, and how the map anchor
 * moves back in DriveNormal. Another opens the around menu and picks a category. The last sets a
 * global TripRequester, asks for a new goal, and checks that the refused trip leaves no trip
 * behind and shows a toast.
 */
package com.brisavik.knsdk.ui.view

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.brisavik.knsdk.KNSDK
import androidx.core.view.drawToBitmap
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.objects.KNPOI
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.trip.TripRequester
import com.brisavik.knsdk.trip.kntrip.KNTrip
import com.brisavik.knsdk.ui.component.KNComponentAroundMenuViewDelegate
import com.brisavik.knsdk.ui.component.KNComponentInfoType
import com.brisavik.knsdk.ui.manager.KNCategoryPoiCode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The navigation view lays its components out and moves them between view states. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class KNNaviViewTest {
    /**
     * Each test creates its view with the shared state at DriveNormal, on a new Activity themed
     * before the view is made.
     */
    private fun naviView(): KNNaviView {
        NaviStateHolder.naviViewState = KNNaviViewState.DriveNormal
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        return KNNaviView(activity).also { activity.setContentView(it) }
    }

    @Test
    fun laysOutComponentsAndFollowsTheViewState() {
        val navi = naviView()
        val activity = navi.context as Activity
        // In DriveNormal the zoom view is hidden.
        assertEquals(View.GONE, navi.zoomView.visibility)

        navi.setViewState(KNNaviViewState.DriveTouch)
        // 64 is set directly on the speed view's matched GPS data.
        navi.speedView.gpsMatched = KNGPSData().apply { valid = true; speed = 64 }
        navi.showComponentInfo(KNComponentInfoType.Saved)
        navi.showPoiPopup(KNPoiAroundData("p1", "Yeoksam Oil", 1, 2, 800), KNNaviView.PoiKind.Gas)
        assertEquals(View.VISIBLE, navi.zoomView.visibility)
        assertEquals(View.VISIBLE, navi.gasStationPopup.visibility)
        assertEquals(View.VISIBLE, navi.infoView.visibility)
        // Once these components are shown, talkbackOrderList must hold at least 15 entries.
        assertTrue(navi.talkbackOrderList.size >= 15)

        // Runs posted layout work before measuring.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        activity.window.decorView.run { measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY)); layout(0, 0, 1233, 2673) }
        File(File("target/screens").apply { mkdirs() }, "knsdk-navi-view.png").outputStream().use {
            activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The zoom view lies in the right half of the screen.
        assertTrue(navi.zoomView.left > navi.width / 2)
        // The map fills the screen; in the touch state its anchor is the middle, in drive it is low.
        assertEquals(navi.width, navi.mapComponentView.mapView.width)
        assertEquals(0.5f, navi.mapComponentView.mapView.anchor.y)
        navi.setViewState(KNNaviViewState.DriveNormal)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // After the switch to DriveNormal and an idle of the looper, the anchor moves from 0.5 to
        // 0.75 of the height.
        assertEquals(0.75f, navi.mapComponentView.mapView.anchor.y)
        // The popup sits in the popup frame's box, made square after the first layout.
        assertEquals(navi.popupInfoView.binding.popupInfoLayout, navi.gasStationPopup.parent)
        assertEquals(View.VISIBLE, navi.popupInfoView.visibility)
        // squareSize is the height the frame's layout params must carry.
        assertEquals(navi.popupInfoView.squareSize, navi.popupInfoView.binding.popupInfoLayout.layoutParams.height)
    }

    @Test
    fun aroundMenuUnfoldsAndReportsTheTappedCategory() {
        val navi = naviView()
        val chosen = mutableListOf<KNCategoryPoiCode>()
        navi.aroundMenuView.delegate = object : KNComponentAroundMenuViewDelegate {
            override fun aroundMenuViewDidSelectCategory(code: KNCategoryPoiCode) { chosen.add(code) }
        }
        val menu = navi.aroundMenuView.binding
        // Hidden in DriveNormal, shown in DriveTouch.
        assertEquals(View.GONE, navi.aroundMenuView.visibility)
        navi.setViewState(KNNaviViewState.DriveTouch)
        assertEquals(View.VISIBLE, navi.aroundMenuView.visibility)
        menu.aroundMenuBtn.performClick()
        assertEquals(View.VISIBLE, menu.aroundMenuList.visibility)
        // The description is read after an accessibility event is populated; with the list open,
        // it carries the close label.
        menu.aroundMenuBtn.onPopulateAccessibilityEvent(AccessibilityEvent.obtain())
        assertEquals("주변장소탐색 닫기", menu.aroundMenuBtn.contentDescription)

        // Picks the list child whose text is the parking label; first() throws if no child has it.
        val parking = (0 until menu.aroundMenuList.childCount).map { menu.aroundMenuList.getChildAt(it) as TextView }.first { it.text == "주차장" }
        parking.performClick()
        assertEquals(listOf(KNCategoryPoiCode.KNCategoryPoiCode_Parking), chosen)
        // Choosing a category also closes the list.
        assertEquals(View.GONE, menu.aroundMenuList.visibility)
        navi.setViewState(KNNaviViewState.DriveFullRoute)
        assertEquals(View.GONE, navi.aroundMenuView.visibility)
    }

    @Test
    fun aNewTripStopsAtTheCertificationRefusal() {
        val navi = naviView()
        // A global requester; it and the guidance are set back to null at the end of the test.
        KNSDK.tripRequester = TripRequester()
        val goal = KNPOI("Gangnam Station", IntPoint(314000, 545000))
        navi.popupInfoSubViewWillGoToGoal(goal)
        // Asking to go to the goal does not show the toast yet.
        assertEquals(View.GONE, navi.toastView.binding.bgLayout.visibility)
        // The new trip carries a null route.
        navi.goToNewGoal(KNTrip(goal, null, null, "t1", null))

        assertNull(navi.currentTrip)
        assertNull(navi.guidance.trip)
        assertEquals(View.VISIBLE, navi.toastView.binding.bgLayout.visibility)
        // The toast names the goal followed by the refusal message.
        assertTrue(navi.toastView.binding.customToastTxt.text.contains("Gangnam Station: SDK Certification Failed"))
        // Advances the main looper by 600 ms before the capture.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS)
        File(File("target/screens").apply { mkdirs() }, "knsdk-navi-trip-refused.png").outputStream().use {
            navi.rootView.apply { measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY)); layout(0, 0, 1233, 2673) }
                .drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        KNSDK.tripRequester = null
        KNSDK.guidance = null
    }
}
