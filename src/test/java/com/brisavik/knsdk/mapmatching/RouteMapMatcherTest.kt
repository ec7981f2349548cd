package com.brisavik.knsdk.mapmatching

import android.app.Application
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import com.brisavik.knsdk.KNGetRootDir
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.attachedLinkManager
import com.brisavik.knsdk.await
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.gps.KNGPSManager
import com.brisavik.knsdk.common.gps.KNGPSReceiver
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.guidance.knroutecontainer.KNMapMatchingSt
import com.brisavik.knsdk.matching.RouteTable
import com.brisavik.knsdk.route.RouteLink
import com.brisavik.knsdk.trip.kntrip.knroute.KNPolyline
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteGeometry
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteGuide
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteLink
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kr.velvabex.cluster.carbook.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The link server stand-in's road east from (309000, 552500), links 101..106 of 500 m, is the
 * route; link 201 turns north off it at 1500 m. The recorded track drives east at 72 km/h, one fix
 * a second, and turns into 201.
 */
@RunWith(RobolectricTestRunner::class)
class RouteMapMatcherTest {
    private val x0 = 309000
    private val y0 = 552500

    @After
    fun tearDown() {
        KNSDK.gpsFileSimul = false
    }

    private fun route(): KNRoute {
        val points = (0..6).map { IntPoint(x0 + it * 500, y0) }
        val links = (0..5).map { KNRouteLink(101L + it, it, it + 1, 1, 1, 7, 0, "road", 60, 0) }
        return KNRoute(KNRouteSource.KNRouteSource_Network, null, KNRouteGeometry(KNPolyline(points), IntArray(7) { it * 500 }),
            links, links.mapIndexed { i, link -> KNRouteGuide(i, link, i * 500) }, 3000)
    }

    /** One gpsSimulData.log record: x, y, speed, angle, altitude, hdop, vdop, time, then valid and trust bytes. */
    private fun record(x: Int, y: Int, angle: Int, second: Int): ByteArray = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(x).putInt(y).putInt(72).putInt(angle).putInt(0).putInt(5).putInt(5).putLong(1_000_000L + second * 1000L)
        .put(1).put(1).put(1).put(1).array()

    @Test
    fun replayedTrackIsMatchedOnTheRouteThenOffItIntoTheSideLink() {
        StubServer("knmap_server.py").use { server ->
            val app = ApplicationProvider.getApplicationContext<Application>()
            val links = attachedLinkManager(server)
            listOf(101L to 309250, 201L to 310500).forEach { (id, x) ->
                await<RouteLink?> { links.linkDatabase.getLinkAsync(id, IntPoint(x, y0), it) }
            }

            // The track, replayed from gpsSimulData.log at its pace by the GPS manager.
            KNSDK.gpsFileSimul = true
            File(KNGetRootDir()).mkdirs()
            File(KNGetRootDir(), "gpsSimulData.log").writeBytes(record(x0 + 1460, y0, 90, 0) + record(x0 + 1480, y0, 90, 1) +
                record(x0 + 1500, y0 + 20, 0, 2) + record(x0 + 1500, y0 + 60, 0, 3))
            val gps = KNGPSManager(app, KNGPSData())
            KNSDK.gpsManager = gps
            val fixes = CopyOnWriteArrayList<KNGPSData>()
            gps.requestUpdate(object : KNGPSReceiver {
                override fun receivedGPSData(manager: KNGPSManager, gpsData: KNGPSData, location: Location?) {
                    if (gpsData.isOrigin && gpsData.valid) fixes.add(KNGPSData(gpsData))
                }
            })
            Thread.sleep(200)
            gps.startLocation { }
            val deadline = System.currentTimeMillis() + 10000
            while (fixes.size < 4 && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals(4, fixes.size)

            // Each fix is matched to the route after the SDK's network matching (the GPS manager's receiver) matched it to its links.
            val matcher = RouteMapMatcher(route(), null)
            val contexts = ArrayList<RouteTable>()
            val states = fixes.map { fix ->
                links.matcher.receivedGPSData(gps, fix, null)
                contexts.add(links.matchingContext()!!)
                matcher.match(fix).first
            }

            assertEquals(listOf(KNMapMatchingSt.KNMapMatchingSt_Trusted, KNMapMatchingSt.KNMapMatchingSt_Trusted,
                KNMapMatchingSt.KNMapMatchingSt_Doubtful, KNMapMatchingSt.KNMapMatchingSt_OutOfRoute), states.map { it.state })
            assertEquals(listOf(1460, 1480), states.take(2).map { it.getMappedRd() })
            assertEquals(listOf(103L, 103L, 201L, 201L), contexts.map { it.startCandidate!!.link.id })
            // Off the route, the network match holds the side link and none of the route's links near the fix.
            assertEquals(listOf(201L), links.matchingContext()!!.candidates!!.filter { it.cost >= 998074 }.map { it.link.id })
        }
    }
}
