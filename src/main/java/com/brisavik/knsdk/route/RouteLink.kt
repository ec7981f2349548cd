/*
 * Links of the road network as link tiles describe them. A NodeLinkInfo is one driving direction of
 * a link: its shape (points from the start node), the links that continue from its end (each with
 * its turn code) and the ids and items of the safety data on it. A RouteLink is a road link: the
 * distance from the start at each point, bounding box, end node and its class bytes (road rank,
 * link type, fare, priority and sub-priority); an IndoorLink is a link of an indoor floor tile.
 */
package com.brisavik.knsdk.route

import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.actor.LineSegment
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.common.util.NearestPointFinder
import com.brisavik.knsdk.sectioncamera.SafetyData

abstract class NodeLinkInfo(val id: Long) {
    val linkId: Long get() = id
    fun linkId(): Long = id
    fun id(): Long = id
    var safetyIds: ArrayList<Int>? = null
    var safeties: ArrayList<SafetyData>? = null

    abstract val shape: LinkShape

    /** The links a driver can take at this link's end. */
    abstract val nextLinks: ArrayList<LinkInfo>
    val neighbors: ArrayList<LinkInfo> get() = nextLinks
    val branches: ArrayList<LinkInfo> get() = nextLinks
    val linkInfos: ArrayList<LinkInfo> get() = nextLinks

    /** Length along the shape, in metres. */
    open fun length(): Int {
        var sum = 0.0
        for (i in 1 until shape.count) sum += GeoUtils.distance(shape.points[i - 1], shape.points[i])
        return Math.round(sum).toInt()
    }

    fun startPoint(): IntPoint = shape.points[0]
    fun point(): IntPoint = startPoint()
    fun endPoint(): IntPoint = shape.points[shape.count - 1]

    fun connectsTo(linkId: Long): Boolean = nextLinks.any { it.id == linkId }
    fun isConnectedTo(linkId: Long): Boolean = connectsTo(linkId)

    /** Index of the shape segment nearest to pos (the segment from point i to point i + 1). */
    fun findIndex(pos: IntPoint): Int {
        var best = 0
        var bestDist = Double.MAX_VALUE
        val finder = NearestPointFinder()
        for (i in 0 until shape.count - 1) {
            finder.find(pos, LineSegment(shape.points[i], shape.points[i + 1]))
            if (finder.distance < bestDist) {
                bestDist = finder.distance
                best = i
            }
        }
        return best
    }

    /** Distance along the link from its start to the point of the shape nearest to pos. */
    fun distanceFromStart(pos: IntPoint): Int {
        val i = findIndex(pos)
        var sum = 0.0
        for (k in 1..i) sum += GeoUtils.distance(shape.points[k - 1], shape.points[k])
        if (shape.count < 2) return 0
        val finder = NearestPointFinder()
        finder.find(pos, LineSegment(shape.points[i], shape.points[i + 1]))
        sum += GeoUtils.distance(shape.points[i].x.toDouble(), shape.points[i].y.toDouble(), finder.nearest.x, finder.nearest.y)
        return Math.round(sum).toInt()
    }
}

/** A link that continues from another link's end, with the turn (guidance) code of that move. */
data class LinkInfo(val id: Long, val rgCode: Short) {
    val linkId: Long get() = id
}

/** A link's points; array is filled in place after newObjectArray made it. */
class LinkShape(size: Int) {
    val array: Array<IntPoint> = Array(size) { IntPoint() }
    val points: Array<IntPoint> get() = array
    val count: Int get() = array.size
    val pointCount: Int get() = array.size
}

class RouteLink(
    id: Long,
    override val shape: LinkShape,
    val distances: MutableList<Int>,
    override val nextLinks: ArrayList<LinkInfo>,
    val mbr: MBR,
    val nodeId: Long,
    val category: Int,
    val cost: Byte,
    val fare: Byte,
    val time: Int,
    val length: Int
) : NodeLinkInfo(id) {
    /** Road rank (0 the largest roads, 8 and above lanes). */
    val rank: Byte get() = category.toByte()
    val roadType: Byte get() = category.toByte()
    /** Link type digit (5 indoor, 6, 8 and 9 links that are not driven through). */
    val type: Byte get() = cost
    val priority: Byte get() = time.toByte()
    val subPriority: Byte get() = length.toByte()

    override fun length(): Int = distances.last()
}

/** A link of an indoor floor: its type and the floor it lies on. */
class IndoorLink(
    id: Long,
    val type: Int,
    val floorName: String,
    override val shape: LinkShape,
    override val nextLinks: ArrayList<LinkInfo>
) : NodeLinkInfo(id) {
    val geometry: LinkShape get() = shape
}

typealias DetailedRouteLink = RouteLink
typealias DetailedNetworkLink = RouteLink
