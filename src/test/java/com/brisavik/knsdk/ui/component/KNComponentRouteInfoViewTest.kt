/*
 * Shows a primary and an alternative route in a KNNaviView's route-info view and checks each row's
 * time, distance and toll text, the row's accessibility description, and the routes the delegate
 * receives on a tap. A second test shows one route, then two, and checks that the alternative row
 * becomes visible. Each show is followed by idling the main looper before the bindings are read.
 */
package com.brisavik.knsdk.ui.component

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.guidance.knguidance.locationguide.KNGuide_Location
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.trip.kntrip.knroute.KNPolyline
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteGeometry
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteLink
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource
import com.brisavik.knsdk.ui.view.KNNaviView
import com.brisavik.knsdk.ui.view.KNNaviViewState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The route choice shows both routes' time, distance and toll from where the car is, and reports the pick. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KNComponentRouteInfoViewTest {
    /** 2 km north in two 1 km links driven at [speed] km/h. */
    private fun route(speed: Int, toll: Int) = KNRoute(
        KNRouteSource.KNRouteSource_Network, null,
        KNRouteGeometry(KNPolyline(listOf(IntPoint(0, 0), IntPoint(0, 1000), IntPoint(0, 2000))), intArrayOf(0, 1000, 2000)),
        listOf(KNRouteLink(1, 0, 1, 1, 1, 0, 0, "a", speed, 0), KNRouteLink(2, 1, 2, 1, 1, 0, 0, "b", speed, 0)), null, 2000
    ).apply { totalCost = toll }

    @Test
    fun showsRoutesFromTheCarAndReportsTheChoice() {
        // NaviStateHolder is global state, and it is set before KNNaviView is built.
        NaviStateHolder.naviViewState = KNNaviViewState.DriveFullRoute
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val navi = KNNaviView(activity)
        activity.setContentView(navi)
        // The speeds and tolls differ so that the two rows' figures can be told apart.
        val primary = route(12, 2400)
        val secondary = route(1, 12050)
        val picked = mutableListOf<List<KNRoute>>()
        val view = navi.routeInfoView
        view.delegate = object : KNComponentRouteInfoViewDelegate {
            override fun KNComponentRouteInfoViewChangedRoute(first: Boolean) {}
            override fun KNComponentRouteInfoViewClosePopup() {}
            override fun KNComponentRouteInfoViewRefresh() {}
            override fun KNComponentRouteInfoViewRouteSelect(routes: List<KNRoute>, confirmed: Boolean) { picked.add(routes) }
            override fun KNComponentRouteInfoViewShowSectionInfo(routes: List<KNRoute>) {}
            override fun KNComponentRouteInfoViewTrafficMode(routes: List<KNRoute>?) {}
        }

        // The car is 500 m along the primary route; the alternative has no place yet, so its totals show.
        view.showRouteInfo(listOf(primary, secondary), KNGuide_Location(KNLocation(DoublePoint(0.0, 500.0), primary, 500, 0, 0), null))
        // Runs the UI work posted to the main looper so the bindings hold the new text.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.VISIBLE, view.visibility)
        with(view.binding.primaryRoute) {
            // 2000 m less the 500 m driven is 1.5 km, and at 12 km/h that takes 1.5 / 12 h = 7.5
            // min, which shows as 7 minutes.
            assertEquals("7분", destinfoTime.text.toString())
            assertEquals("1.5km", destinfoDistance.text.toString())
            // The toll is totalCost with its thousands grouped, so 2400 shows as 2,400.
            assertEquals("통행료 2,400원", destinfoCost.text.toString())
        }
        with(view.binding.secondaryRoute) {
            // With no position on this route, the full 2.0 km at 1 km/h gives 2 hours and 0
            // minutes.
            assertEquals("2시간 0분", destinfoTime.text.toString())
            assertEquals("2.0km", destinfoDistance.text.toString())
            assertEquals("통행료 12,050원", destinfoCost.text.toString())
        }
        val row = view.binding.primaryRoute.rootLayout
        // The row's content description is read after its accessibility delegate populates an
        // event, and it is expected to hold the row label followed by the same time, distance and
        // toll texts.
        row.accessibilityDelegate.onPopulateAccessibilityEvent(row, AccessibilityEvent.obtain())
        assertEquals("현재경로 7분 1.5km 통행료 2,400원", row.contentDescription)

        view.binding.secondaryRoute.buttonLayout.performClick()
        // Picking the alternative reports the route list reordered with the chosen route first.
        assertEquals(listOf(secondary, primary), picked.single())
    }

    /** After a single-route show, a later show of two routes lets the alternative row be tapped. */
    @Test
    fun alternativeRowShowsAfterSingleRoute() {
        NaviStateHolder.naviViewState = KNNaviViewState.DriveFullRoute
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val navi = KNNaviView(activity)
        activity.setContentView(navi)
        val view = navi.routeInfoView
        // No location is passed, and the looper is idled after each show so the second show runs
        // on the state the first one left.
        view.showRouteInfo(listOf(route(12, 0)), null)
        shadowOf(Looper.getMainLooper()).idle()
        view.showRouteInfo(listOf(route(12, 0), route(1, 0)), null)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.VISIBLE, view.binding.secondaryRoute.buttonLayout.visibility)
    }
}
