/*
 * Loads road links from a StubServer running knmap_server.py through the SDK's link manager, then
 * checks route search over them. The asynchronous and blocking searches must agree on path and
 * cost. A tree of route nodes grown from the first link must yield a safety camera segment. A zero
 * start offset must count nothing of the start link, and a point off the grid must yield no link.
 * Every lookup goes through await, which blocks until the callback answers.
 */
package com.brisavik.knsdk.matching

import com.brisavik.knsdk.await
import com.brisavik.knsdk.attachedLinkManager
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.route.RouteLink
import com.brisavik.knsdk.route.RouteNode
import kr.velvabex.cluster.carbook.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Link tiles from the link server stand-in (stubs/knmap_server.py): a road east in 500 m links 101..106. */
@RunWith(RobolectricTestRunner::class)
class NetworkLinkSearchTest {
    @Test
    fun linksLoadFromTheServerAndPathsTreesAndCamerasFollowThem() {
        StubServer("knmap_server.py").use { server ->
            val manager = attachedLinkManager(server)

            // Each link is asked for by id together with a point, here the west end of that link
            // on the road east: 309000 for 101 and 309000 + 4 × 500 for 105.
            val link101 = await<RouteLink?> { manager.linkDatabase.getLinkAsync(101, IntPoint(309000, 552500), it) }!!
            val link105 = await<RouteLink?> { manager.linkDatabase.getLinkAsync(105, IntPoint(311000, 552500), it) }!!
            assertEquals(500, link101.length())

            // 100 m left on 101, 200 m into 105: 100 + 500 * 3 + 200.
            val async = await<SearchResult?> { done -> manager.linkDatabase.let { RouteSearcher(it).searchRouteAsync(link101, 100, link105, 200, 4000) { r, _ -> done(r) } } }!!
            assertEquals(listOf(101L, 102L, 103L, 104L, 105L), async.path!!.map { it.id })
            assertEquals(1800, async.cost)
            // The blocking search counts its start offset the same way: 300 left on 101, plus 1500
            // across 102 to 104, plus 0 into 105, gives 1800.
            val found = RouteSearcher(manager.linkDatabase).findRoute(link101, 300, link105, 0)!!
            assertEquals(listOf(101L, 102L, 103L, 104L, 105L), found.path!!.map { it.id })
            assertEquals(1800, found.cost)

            // The tree grows straight on while it is within 1200 m; the section camera start on 102
            // becomes a resolver 200 m into its link.
            val root = RouteNode(null, link101, 0.0, 0.0, 0.0, link101.length().toDouble())
            // expandBranches grows the tree from 101 and returns its open ends, and the test
            // expects only 103 among them.
            val frontier = root.expandBranches(mutableListOf())
            val builder = manager.safetyMatcher
            // The root is placed on the safety matcher before buildGuidances walks the tree from
            // it.
            builder.startNode = root
            RouteBuilder.buildGuidances(builder)
            assertEquals(listOf(101L, 102L, 103L), builder.collectAllNodes().map { it.link!!.id })
            assertEquals(listOf(103L), frontier.map { it.link!!.id })
            // Node 1 of collectAllNodes is link 102, as the assertion above shows, and it must
            // carry exactly one segment.
            val camera = builder.collectAllNodes()[1].segments!!.single()
            assertEquals(listOf(1, 92, 200), listOf(camera.safetyData.id, camera.safetyData.code, camera.linkOffset))
        }
    }

    @Test
    fun aSearchFromTheEndOfTheStartLinkFindsTheRouteAndAPlaceOffTheGridAnswersNull() {
        StubServer("knmap_server.py").use { server ->
            val links = attachedLinkManager(server).linkDatabase
            val link101 = await<RouteLink?> { links.getLinkAsync(101, IntPoint(309000, 552500), it) }!!
            val link105 = await<RouteLink?> { links.getLinkAsync(105, IntPoint(311000, 552500), it) }!!

            // Nothing left on 101: 102, 103 and 104, 500 m each.
            val found = RouteSearcher(links).findRoute(link101, 0, link105, 0)!!
            assertEquals(listOf(101L, 102L, 103L, 104L, 105L), found.path!!.map { it.id })
            assertEquals(1500, found.cost)
            // A place outside the link grid has no link, and the caller hears so.
            assertNull(await<RouteLink?> { links.getLinkAsync(101, IntPoint(900000, 552500), it) })
        }
    }
}
