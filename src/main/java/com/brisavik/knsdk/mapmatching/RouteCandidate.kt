package com.brisavik.knsdk.mapmatching

import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource
import kotlin.math.exp

/**
 * One projection of a fix onto the route: linkIndex is the polyline vertex the segment starts at,
 * rd the distance from the route start, angleDiff the heading gap (-1 without a heading), rdDelta
 * the step from the last mapped distance and offDistance the metres beyond the road's half width.
 * The score is 1000000 for a fix on the road with the road's heading and falls with the offset
 * and the heading gap; evaluate() finds the route link and the next guidance of the vertex.
 */
internal class RouteCandidate(
    val linkIndex: Int,
    val pos: DoublePoint,
    var angle: Int,
    val kind: Int,
    var rd: Int,
    val angleDiff: Int,
    val rdDelta: Int,
    val offDistance: Int,
    val routeSource: KNRouteSource
) {
    val score: Int = (1000000 * exp(-(offDistance * offDistance) / 20000.0 - (Math.max(angleDiff, 0) * Math.max(angleDiff, 0)) / 180000.0)).toInt()
    var routeLinkIndex = 0
    var guideIndex = 0
    var linkId = 0

    val routeDistance: Int get() = rd
    val guidanceIndex: Int get() = guideIndex

    fun evaluate(route: KNRoute) {
        val links = route.links ?: return
        var i = 0
        while (i < links.size - 1 && linkIndex >= links[i].endIndex) {
            i++
        }
        routeLinkIndex = i
        linkId = links[i].linkId.toInt()
        val guides = route.guidances ?: return
        var g = 0
        while (g < guides.size - 1 && guides[g].link.startIndex <= linkIndex) {
            g++
        }
        guideIndex = g
    }
}
