/*
 * Runs KNNaviView against a StubServer started with the SDK, on a three-link route along the y
 * axis. Before each test the route's guidance and trip are put in the global KNSDK.guidance. Each
 * test puts the view in a view state, sets the car's location, then drives one part: the highway
 * points panels, the bottom bar, the safety address or the recommendation popup. Answers that
 * arrive from the server are awaited by waitFor, which idles the main looper while it polls. After
 * each test the server is closed and the SDK globals are cleared, so tests do not see each other's
 * guidance or geocoder.
 */
package com.brisavik.knsdk.ui.component

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.drawToBitmap
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.objects.KNPOI
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.guidance.knguidance.KNGuidance
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNAroundInfo
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNHighwayInfo
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNHighwayRG
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNHighwayRGType
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNHighwayRG_SA
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNHighwayRG_TG
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.route.AroundInfoData
import com.brisavik.knsdk.startSdk
import com.brisavik.knsdk.trip.kntrip.KNTrip
import com.brisavik.knsdk.trip.kntrip.knroute.KNPolyline
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteGeometry
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteLink
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource
import com.brisavik.knsdk.ui.view.KNNaviView
import com.brisavik.knsdk.ui.view.KNNaviViewState
import java.io.File
import kr.velvabex.cluster.carbook.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * On a 30 km highway route driven at 100 km/h, with the car 1 km in: the highway points panels, the
 * bottom bar and the fuel recommendation, as KNNaviView places them. Prices come from the POI stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class KNDriveInfoComponentsTest {
    /**
     * Four polyline points at y = 0, 10000, 20000 and 30000 with matching cumulative distances,
     * and three links that each join two neighbouring points, for a total length of 30000.
     */
    private val route = KNRoute(
        KNRouteSource.KNRouteSource_Network, null,
        KNRouteGeometry(KNPolyline((0..3).map { IntPoint(0, it * 10000) }), intArrayOf(0, 10000, 20000, 30000)),
        (0..2).map { KNRouteLink(it.toLong(), it, it + 1, 1, 1, 0, 0, "Gyeongbu Expy", 100, 1) }, null, 30000
    )
    /**
     * A location on the route at the given distance along it, with the link index dist / 10000;
     * for example, at(12000) is at (0, 12000) on link 1, and at(1000) is on link 0.
     */
    private fun at(dist: Int) = KNLocation(DoublePoint(0.0, dist.toDouble()), route, dist, dist / 10000, dist / 10000)
    private val car = at(1000)
    private lateinit var server: StubServer
    private lateinit var activity: Activity
    private lateinit var navi: KNNaviView

    @Before
    fun start() {
        server = StubServer("knmap_server.py")
        startSdk(server)
        // Oil stations the route server listed along the route, and the guidance on it.
        route.aroundInfos = listOf("OIL1001" to 5000, "OIL1003" to 12000, "OIL1002" to 25000)
            .map { (id, dist) -> KNAroundInfo(at(dist), AroundInfoData(id, 0, IntPoint(0, dist))) }
        // The destination sits at the route's end, (0, 30000), and the trip starts with the car
        // 1000 along.
        val trip = KNTrip(KNPOI("Busan", IntPoint(0, 30000)), null, null, "t1", route).apply { curLocation = car }
        // KNSDK.guidance is global; stop() clears it so the next test builds its own.
        KNSDK.guidance = KNGuidance().apply { this.trip = trip }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        navi = KNNaviView(activity)
        activity.setContentView(navi)
    }

    @After
    fun stop() {
        // Closing the server and nulling both globals keeps state from leaking into the next test;
        // the reverse geocoder is cleared too, as the safety test uses it.
        server.close()
        KNSDK.guidance = null
        KNSDK.reverseGeocoder = null
    }

    /**
     * Polls done every 20 ms for up to 20 s, idling the main looper each round so callbacks posted
     * by background work can run. On timeout it returns quietly, and the next assertion fails.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun highwayPanelsShowThePointsAheadAndTheServiceAreasPrice() {
        navi.setViewState(KNNaviViewState.DriveHighwayMode)
        navi.setCurLocation(car)
        val view = navi.highwayInfoView
        // Measured from the car at 1000, the IC is 3000 ahead, the toll gate 11000 and the service
        // area 24000, so the IC is the nearest.
        val ic = KNHighwayRG(KNHighwayRGType.KNHighwayRGType_IC, "Seocho IC", at(4000))
        val tg = KNHighwayRG_TG("Seoul TG", at(12000), 2400)
        val sa = KNHighwayRG_SA("Hyangnam SA", at(25000), 2, 0, listOf("OIL1002"), null, null, true, false)
        view.setHwInfo(KNHighwayInfo(listOf(ic, tg, sa), listOf(sa)))

        // The nearest point is at the bottom; the service area asks the POI server for its price.
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals("Seocho IC", view._binding.highwayInfoBottom.highwayInfoBottomName.text.toString())
        assertEquals("Seoul TG", view._binding.highwayInfoMid.highwayInfoMidName.text.toString())
        // The toll of 2400 appears with a thousands separator.
        assertEquals("요금 2,400원", view._binding.highwayInfoMid.highwayInfoMidTollFare.text.toString())
        assertEquals("Hyangnam SA", view._binding.highwayInfoTop.highwayInfoTopName.text.toString())
        val top = view._binding.highwayInfoTop
        // The price arrives later from the server, so the text stays empty until then.
        waitFor { top.highwayInfoTopTollFare.text.isNotEmpty() }
        // OIL1002 sells gasoline at 1,649 won, the lowest of the route's stations: the mark shows.
        assertEquals("1,649원", top.highwayInfoTopTollFare.text.toString())
        assertEquals(View.VISIBLE, top.highwayInfoTopOption.visibility)
        // The content description is read only after the accessibility delegate has populated an
        // event, so the test triggers that first.
        top.root.accessibilityDelegate.onPopulateAccessibilityEvent(top.root, AccessibilityEvent.obtain())
        assertTrue(top.root.contentDescription.toString(), top.root.contentDescription.startsWith("Hyangnam SA, "))
        assertTrue(top.root.contentDescription.endsWith("휘발유 1,649원, 경로 최저"))

        // Runs pending main-thread work before the window is measured and drawn.
        shadowOf(Looper.getMainLooper()).idle()
        // 1233 × 2673 px is 411dp × 891dp at xxhdpi.
        activity.window.decorView.run { measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY)); layout(0, 0, 1233, 2673) }
        File(File("target/screens").apply { mkdirs() }, "knsdk-highway-info.png").outputStream().use {
            activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    @Test
    fun bottomBarShowsWhatIsLeftAndFlipsToTheDuration() {
        navi.setViewState(KNNaviViewState.DriveNormal)
        navi.setCurLocation(car)
        val bar = navi.bottomView
        // The bar is handed the trip that start() put in the global guidance, and
        // setComponentValue is called so it shows that trip's values.
        bar.curTrip = KNSDK.guidance!!.trip
        bar.setComponentValue()

        assertEquals(View.VISIBLE, bar.visibility)
        // 29 km left at 100 km/h: 1,044 s.
        assertEquals("29", bar.binding.bottomDriveRemainDistValue.text.toString())
        assertEquals("km", bar.binding.bottomDriveRemainDistUnit.text.toString())
        assertEquals("00:17", bar.binding.bottomDriveRemainTimeDurationText.text.toString())
        // The duration stays hidden until the goal area is tapped.
        assertEquals(View.GONE, bar.binding.bottomDriveRemainTimeDurationText.visibility)

        bar.binding.bottomDriveGoalLayout.performClick()
        assertEquals(View.VISIBLE, bar.binding.bottomDriveRemainTimeDurationText.visibility)
        val info = bar.binding.bottomSafetyInfoLayout
        info.accessibilityDelegate.onPopulateAccessibilityEvent(info, AccessibilityEvent.obtain())
        assertEquals("17분 소요, 29 km 남음", info.contentDescription)
    }

    @Test
    fun safetyBarShowsTheAddressOfTheCarFromTheReverseGeocoder() {
        // The geocoder the start made from the settings, which point it at the stand-in.
        navi.setViewState(KNNaviViewState.SafetyNormal)
        navi.setCurLocation(KNLocation(DoublePoint(309900.0, 552100.0), 0)) // by Seoul City Hall (KATEC)
        val address = navi.bottomView.binding.bottomSafetyAddressText
        navi.bottomView.setComponentValue()
        // The address comes back from the reverse geocoder asynchronously, so the test waits until
        // it appears.
        waitFor { address.text.startsWith("서울") }
        assertEquals("서울특별시 중구 태평로1가", address.text.toString())
    }

    @Test
    fun recommendationPagesTheCheapestTheCheapestNearbyAndTheNearest() {
        navi.setViewState(KNNaviViewState.DriveNormal)
        navi.setCurLocation(car)
        val popup = navi.recommendInfoView
        // The list is taken from the route's around infos set in start(), and the pager is filled
        // once the station data is back.
        popup.aroundInfoList = route.aroundInfoList()
        waitFor { popup.pagerAdapter.items.isNotEmpty() }

        assertEquals(View.VISIBLE, popup.visibility)
        // From the car, the stations are 4000 (OIL1001), 11000 (OIL1003) and 24000 (OIL1002)
        // ahead. The nearest, OIL1001, carries the distance code. The expected order matches
        // neither id order nor distance order.
        assertEquals(
            listOf("OIL1002" to KNRecommendDataCode.DataCodeCost, "OIL1003" to KNRecommendDataCode.DataCode20Cost, "OIL1001" to KNRecommendDataCode.DataCodeDist),
            popup.pagerAdapter.items.map { it.first.poiId to it.second })
    }
}
