package com.brisavik.knsdk.sectioncamera

import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.GeoPoint
import com.brisavik.knsdk.attachedLinkManager
import com.brisavik.knsdk.await
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.knnetworklinkmanager.KNNetworkLinkMatchingSource
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.drive.GuidanceDriveData
import com.brisavik.knsdk.guidance.knguidance.KNDriveGuidance
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafety_SectionSegment
import com.brisavik.knsdk.guidance.knsafetyguidance.KNSectionCameraObserverStatus
import com.brisavik.knsdk.matching.RouteBuilder
import com.brisavik.knsdk.matching.RouteListener
import com.brisavik.knsdk.matching.RouteTable
import com.brisavik.knsdk.route.RouteLink
import com.brisavik.knsdk.route.RouteNode
import java.util.Calendar
import kr.velvabex.cluster.carbook.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The link server stand-in's road east (links 101..106 of 500 m): the section starts at camera 1,
 * 200 m into link 102, and ends at camera 2 (group 2), 200 m into link 105; limit 80, 1500 m.
 */
@RunWith(RobolectricTestRunner::class)
class SectionCameraObserverTest {
    @Test
    fun sectionIsEnteredAtTheStartCameraAndLeftAtTheEndCameraWithItsAverageSpeed() {
        StubServer("knmap_server.py").use { server ->
            val manager = attachedLinkManager(server)
            val links = mapOf(102L to 309750, 104L to 310750, 105L to 311250).mapValues { (id, x) ->
                await<RouteLink?> { manager.linkDatabase.getLinkAsync(id, IntPoint(x, 552500), it) }!!
            }

            // Each fix as network matching gives it: the fix on its link, 60 km/h eastwards, and the
            // section cameras ahead (positive) or passed (negative) in metres.
            val observer = SectionCameraObserver(GuidanceDriveData())
            var prev: RouteTable? = null
            fun drive(linkId: Long, distFromStart: Int, vararg cameras: Pair<Long, Int>): KNSafety_SectionSegment? {
                val gps = KNGPSData().apply {
                    valid = true; speed = 60; angle = 90
                    pos = DoublePoint(309000.0 + (linkId - 101) * 500 + distFromStart, 552500.0)
                }
                val link = links.getValue(linkId)
                val candidate = RouteListener(link, 0, gps.pos, 90, 0, distFromStart, 0, 0, KNNetworkLinkMatchingSource.KNNetworkLinkMatchingSource_Network)
                prev = RouteTable(gps, gps, candidate, null, listOf(candidate), prev, link, KNNetworkLinkMatchingSource.KNNetworkLinkMatchingSource_Network)
                manager.mapMatchResult = prev
                // The safety matcher's resolver of the camera on each link, as its tree builds them.
                val resolvers = cameras.map { (cameraLink, dist) ->
                    val camera = links.getValue(cameraLink)
                    manager.safetyMatcher.startNode = RouteNode(null, camera, 0.0, 0.0, 0.0, camera.length().toDouble())
                    RouteBuilder.buildGuidances(manager.safetyMatcher)
                    manager.safetyMatcher.startNode!!.segments!!.single().apply { section = GeoPoint(dist, dist) }
                }
                return observer.updateWithSafeties(ArrayList(resolvers))
            }

            assertNull(drive(102, 100, 102L to 100))
            assertEquals(KNSectionCameraObserverStatus.ready, observer.status)

            // 150 m past the start camera: caught 9 s ago at 60 km/h, 150 m into the section.
            val entered = drive(102, 350, 102L to -150)!!
            assertEquals(KNSectionCameraObserverStatus.inSection, observer.status)
            assertEquals(listOf(2, 80, 1500, 150), listOf(entered.groupId, entered.speedLimit, entered.sectionLength, entered.distance))
            val seconds = (Calendar.getInstance().timeInMillis - entered.caughtTime.timeInMillis) / 1000.0
            assertEquals(60.0, entered.distance / seconds * 3.6, 2.0)

            // Two links on, the distance sums the path's links: 300 m left of 102, 500 m of 103, 250 m into 104.
            val further = drive(104, 250)!!
            assertEquals(1050, further.distance)
            assertEquals(450, further.remainDist)

            // Passing the end camera ends the section.
            assertNull(drive(105, 220, 105L to -20))
            assertEquals(KNSectionCameraObserverStatus.ready, observer.status)
            assertNull(observer.currentSection)
        }
    }

    @Test
    fun aNearbyCameraIsTakenOnlyWhenItFacesTheHeading() {
        StubServer("knmap_server.py").use { server ->
            val manager = attachedLinkManager(server)
            val link = await<RouteLink?> { manager.linkDatabase.getLinkAsync(105L, IntPoint(311250, 552500), it) }!!
            val observer = SectionCameraObserver(GuidanceDriveData())
            // 20 m before camera 2, which watches heading 0, with no start camera matched.
            fun drive(angle: Int): Int? {
                val gps = KNGPSData().apply { valid = true; speed = 60; this.angle = angle; pos = DoublePoint(311180.0, 552500.0) }
                val candidate = RouteListener(link, 0, gps.pos, angle, 0, 180, 0, 0, KNNetworkLinkMatchingSource.KNNetworkLinkMatchingSource_Network)
                manager.mapMatchResult = RouteTable(gps, gps, candidate, null, listOf(candidate), null, link, KNNetworkLinkMatchingSource.KNNetworkLinkMatchingSource_Network)
                observer.updateWithSafeties(ArrayList())
                return observer.nearbyCamera?.safety?.id
            }

            assertNull(drive(90))
            assertEquals(2, drive(0))
        }
    }

    @Test
    fun safetyDrivingGuidesTheSectionFromTheNetworkMatchedFixes() {
        StubServer("knmap_server.py").use { server ->
            val manager = attachedLinkManager(server)
            listOf(102L to 309750, 104L to 310750, 105L to 311250).forEach { (id, x) ->
                await<RouteLink?> { manager.linkDatabase.getLinkAsync(id, IntPoint(x, 552500), it) }
            }
            // Safety driving (the guidance started with no trip); network matching hands it each fix's safeties ahead.
            val guidance = KNDriveGuidance().also { KNSDK.guidance = it }
            guidance.startWithTrip(null, null, null)
            fun drive(x: Int): KNSectionCameraObserverStatus {
                manager.match(KNGPSData().apply { valid = true; speed = 60; angle = 90; pos = DoublePoint(x.toDouble(), 552500.0) })
                return guidance.sectionCameraObserver!!.status
            }

            // 100 m into 102 (camera 1 ahead), 150 m past it, then 250 m into 104; past camera 2 the section ends.
            assertEquals(KNSectionCameraObserverStatus.ready, drive(309600))
            assertEquals(KNSectionCameraObserverStatus.inSection, drive(309850))
            assertEquals(150, guidance.sectionSegment!!.distance)
            assertEquals(KNSectionCameraObserverStatus.inSection, drive(310750))
            assertEquals(listOf(1050, 450), guidance.sectionSegment!!.let { listOf(it.distance, it.remainDist) })
            assertEquals(guidance.driveData.caughtRecord, guidance.sectionCameraObserver!!.currentSection)
            assertEquals(KNSectionCameraObserverStatus.ready, drive(311220))
            assertNull(guidance.driveData.caughtRecord)
            KNSDK.guidance = null
        }
    }
}
