/*
 * Links of the road network as link tiles describe them. A NodeLinkInfo carries the ids and items of
 * the safety data on it; a RouteLink is one driving direction of a link: its shape (points from the
 * start node), the distance from the start at each point, its height groups (LinkInfo), bounding
 * box, end node and category, cost, fare, time and length classes.
 */
package com.brisavik.knsdk.route

import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.sectioncamera.SafetyData

open class NodeLinkInfo(val id: Long) {
    fun linkId(): Long = id
    var safetyIds: ArrayList<Int>? = null
    var safeties: ArrayList<SafetyData>? = null
}

data class LinkInfo(val id: Long, val height: Short)

/** A link's points; array is filled in place after newObjectArray made it. */
class LinkShape(size: Int) {
    val array: Array<IntPoint> = Array(size) { IntPoint() }
    val points: Array<IntPoint> get() = array
    val count: Int get() = array.size
    val pointCount: Int get() = array.size
}

class RouteLink(
    id: Long,
    val shape: LinkShape,
    val distances: MutableList<Int>,
    val groups: ArrayList<LinkInfo>,
    val mbr: MBR,
    val nodeId: Long,
    val category: Int,
    val cost: Byte,
    val fare: Byte,
    val time: Int,
    val length: Int
) : NodeLinkInfo(id)
