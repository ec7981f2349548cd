package com.brisavik.knsdk.mapmatching

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.gps.KNGPSManager
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.guidance.knroutecontainer.KNMapMatchingSt
import com.brisavik.knsdk.trip.kntrip.knroute.KNPolyline
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteGeometry
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteGuide
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteLink
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A route 1 km north from (1000, 1000) in two links; fixes are 1 s apart at 36 km/h. */
@RunWith(RobolectricTestRunner::class)
class RouteMapMatcherTest {

    private fun route(): KNRoute {
        val points = listOf(IntPoint(1000, 1000), IntPoint(1000, 1500), IntPoint(1000, 2000))
        val links = listOf(
            KNRouteLink(1, 0, 1, 1, 1, 7, 0, "a", 60, 0),
            KNRouteLink(2, 1, 2, 1, 1, 7, 0, "b", 60, 0)
        )
        return KNRoute(KNRouteSource.KNRouteSource_Network, null, KNRouteGeometry(KNPolyline(points), intArrayOf(0, 500, 1000)),
            links, listOf(KNRouteGuide(0, links[0], 0), KNRouteGuide(1, links[1], 500)), 1000)
    }

    private fun fix(x: Double, y: Double, second: Int) = KNGPSData().apply {
        valid = true
        pos = DoublePoint(x, y)
        angle = 0
        speed = 36
        posTrust = true
        timestamp.timeInMillis = 1_000_000L + second * 1000L
    }

    @Test
    fun fixesOnTheRouteAreTrustedAndAFixFarOffIsOutOfRoute() {
        KNSDK.gpsManager = KNGPSManager(ApplicationProvider.getApplicationContext<Application>(), KNGPSData())
        val matcher = RouteMapMatcher(route(), null)

        val first = matcher.match(fix(1002.0, 1100.0, 0)).first
        val second = matcher.match(fix(1001.0, 1110.0, 1)).first
        val off = matcher.match(fix(1200.0, 1120.0, 2)).first

        assertEquals(KNMapMatchingSt.KNMapMatchingSt_Trusted, first.state)
        assertEquals(100, first.getMappedRd())
        assertEquals(1000.0, first.mappedGps.pos.x, 0.001)
        assertEquals(KNMapMatchingSt.KNMapMatchingSt_Trusted, second.state)
        assertEquals(110, second.getMappedRd())
        assertEquals(KNMapMatchingSt.KNMapMatchingSt_OutOfRoute, off.state)
    }
}
