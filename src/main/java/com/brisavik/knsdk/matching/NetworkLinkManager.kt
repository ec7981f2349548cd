package com.brisavik.knsdk.matching

import android.app.Application
import android.location.Location
import com.brisavik.knsdk.KNGetNetworkLinkDir
import com.brisavik.knsdk.KNMakeDirIfNotExist
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.GeoPoint
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.actor.LineSegment
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.gps.KNGPSManager
import com.brisavik.knsdk.common.gps.KNGPSReceiver
import com.brisavik.knsdk.common.knnetworklinkmanager.KNNetworkLinkMatchingSource
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.common.util.NearestPointFinder
import com.brisavik.knsdk.guidance.knguidance.KNDriveGuidance
import com.brisavik.knsdk.route.RouteLink
import com.brisavik.knsdk.route.RouteNode

/**
 * Owner of the road network links around the vehicle: the link server it reads (host, port, path,
 * timeout in seconds, retries), its link tiles, the latest network matching result that route
 * matching reads and the safety items matched along the road ahead.
 */
class NetworkLinkManager(
    val host: String,
    val port: Int,
    val path: String,
    val timeout: Int,
    val retryCount: Int
) {
    /** Set by network matching ([match]) for each fix; null while no fix has been matched. */
    var mapMatchResult: RouteTable? = null

    fun matchingContext(): RouteTable? = mapMatchResult

    /** The link server's base URL: the host (with its scheme, http when it names none), port and path. */
    val linkUrl: String = (if (host.contains("://")) host else "http://$host") + ":$port/" + path.trim('/')

    /** Road and indoor link tiles, both from the link server, data version 1. */
    val linkDatabase = NetworkLinkCache(linkUrl, 1, linkUrl, 1, 1)

    /** The link tree ahead of the matched link and the safety items matched on it. */
    val safetyMatcher = RouteBuilder(linkDatabase)

    /** Network matching of the GPS manager's fixes: each valid origin fix goes to [match]. */
    internal val matcher = object : KNGPSReceiver {
        override fun receivedGPSData(manager: KNGPSManager, gpsData: KNGPSData, location: Location?) {
            if (gpsData.isOrigin && gpsData.valid) match(KNGPSData(gpsData))
        }
    }

    /**
     * Matches [fix] to the links starting within 600 m of it, best first, as mapMatchResult; the
     * safety matcher's tree grows from the matched link and the safeties on it, with their
     * distances ahead of the fix, go to the safety driving guidance.
     */
    fun match(fix: KNGPSData) {
        val pos = fix.intPos
        val box = MBR(IntPoint(pos.x - 600, pos.y - 600), IntPoint(pos.x + 600, pos.y + 600))
        linkDatabase.requestTiles(box)
        val candidates = linkDatabase.getLinksIn(box)?.map { link ->
            val i = link.findIndex(pos)
            val finder = NearestPointFinder().apply { find(pos, LineSegment(link.shape.points[i], link.shape.points[i + 1])) }
            val linkAngle = GeoUtils.angle(link.shape.points[i], link.shape.points[i + 1])
            RouteListener(link, i, finder.nearest, linkAngle, 0, link.distanceFromStart(pos), Math.abs(GeoUtils.angleDiff(fix.angle, linkAngle)),
                finder.distance.toInt(), KNNetworkLinkMatchingSource.KNNetworkLinkMatchingSource_Network)
        }?.sortedByDescending { it.cost }
        val start = candidates?.firstOrNull()
        val matched = KNGPSData(fix).apply { if (start != null) { this.pos = start.pos; angle = start.angle } }
        mapMatchResult = RouteTable(fix, matched, start, null, candidates, mapMatchResult, start?.link, KNNetworkLinkMatchingSource.KNNetworkLinkMatchingSource_Network)

        val link = start?.link as? RouteLink ?: return
        if (safetyMatcher.startNode?.link?.id != link.id) {
            safetyMatcher.startNode = RouteNode(null, link, 0.0, 0.0, 0.0, link.length().toDouble()).apply { expandBranches(mutableListOf()) }
            RouteBuilder.buildGuidances(safetyMatcher)
        }
        val safeties = safetyMatcher.collectAllNodes().flatMap { node ->
            node.segments.orEmpty().onEach {
                val ahead = node.length.toInt() - node.link!!.length() + it.linkOffset - start.distFromStart
                it.section = GeoPoint(ahead, ahead)
            }
        }
        (KNSDK.sharedGuidance() as? KNDriveGuidance)?.updateSafeties(safeties)
    }

    /** Opens the link tiles (their store, made in the SDK's link dir, and the server's attribute files). */
    val connector = LinkConnector()

    inner class LinkConnector {
        /** The listener hears null once the link tiles are ready, or the error. */
        fun attach(context: android.content.Context, listener: NetworkLinkListener) {
            KNMakeDirIfNotExist(KNGetNetworkLinkDir())
            linkDatabase.open(context.applicationContext as Application) { listener.onAttached(it) }
        }
    }
}
