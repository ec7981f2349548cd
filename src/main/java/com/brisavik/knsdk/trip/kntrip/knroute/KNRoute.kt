/*
 * One route of a trip: its source, its key on the route server, its geometry (a polyline in KATEC
 * integer coordinates with the distance from the start at each point), its links (each covering a
 * run of polyline points) and its guidance points. Distances are in metres.
 */
package com.brisavik.knsdk.trip.kntrip.knroute

import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR

class KNRoute(
    val routeSource: KNRouteSource,
    val drkey: String?,
    val routeGeometry: KNRouteGeometry?,
    val links: List<KNRouteLink>?,
    val guidances: List<KNRouteGuide>?,
    val totalDist: Int,
    val startRadius: Int = 0,
) {
    fun getLinkList(): List<KNRouteLink>? = links

    /** Route length between two distances from the start, in metres (0 when to <= from). */
    fun getLengthInRange(fromDist: Int, toDist: Int): Int = maxOf(0, toDist - fromDist)

    /** Travel time in seconds between two positions given as link index and distance from the start. */
    fun getDistanceBetween(fromLinkIdx: Int, fromDist: Int, toLinkIdx: Int, toDist: Int): Int {
        val links = links ?: return 0
        val dists = routeGeometry?.distances ?: return 0
        var time = 0.0
        for (i in fromLinkIdx..minOf(toLinkIdx, links.lastIndex)) {
            val link = links[i]
            val start = maxOf(dists[link.startPolyIdx], fromDist)
            val end = minOf(dists[link.endPolyIdx], toDist)
            if (end > start && link.speed > 0) time += (end - start) * 3.6 / link.speed
        }
        return time.toInt()
    }

    /** Link index the guidance has passed; matching moves it forward. */
    /** The route's safety records (cameras, sections), in order along it. */
    var sections2: List<com.brisavik.knsdk.route.RouteInfo>? = null

    var passedIndex = 0
        private set

    fun updatePassedIndex(linkIndex: Int) {
        passedIndex = maxOf(passedIndex, linkIndex)
    }

    /** The first guidance at or past a distance from the start (the next turn), null past the last. */
    fun findGuidanceAtDistance(dist: Int): KNRouteGuide? = guidances?.firstOrNull { it.distFromS >= dist }

    /** First polyline point of a link. */
    /** The box around the polyline points [startIdx]..[endIdx]. */
    fun getBoundingBox(startIdx: Int, endIdx: Int): MBR {
        val points = routeGeometry!!.polyline.points.subList(startIdx, endIdx + 1)
        return MBR(IntPoint(points.minOf { it.x }, points.minOf { it.y }), IntPoint(points.maxOf { it.x }, points.maxOf { it.y }))
    }

    fun linkPoint(link: KNRouteLink): IntPoint = routeGeometry!!.polyline.points[link.startIndex]

    /** Polyline point a guidance stands at: the start of its link. */
    fun guidePoint(guide: KNRouteGuide): IntPoint = linkPoint(guide.link)

    /** Distance left from a location on this route to the route's end. */
    fun remainDistFromLocation(location: com.brisavik.knsdk.guidance.knguidance.common.KNLocation): Int =
        if (location.route == this) maxOf(0, totalDist - location.distFromS) else totalDist

    /** Travel time of the whole route, in seconds. */
    val totalTime: Int get() = getDistanceBetween(0, 0, links?.lastIndex ?: 0, totalDist)

    /** Travel time left from a location on this route to the route's end, in seconds. */
    fun remainTimeFromLocation(location: com.brisavik.knsdk.guidance.knguidance.common.KNLocation): Int =
        if (location.route == this) getDistanceBetween(location.linkIdx, location.distFromS, links?.lastIndex ?: 0, totalDist) else totalTime

    /** Toll of the route in won, as the route server gave it. */
    var totalCost: Int = 0

    /** Toll left to pay: it is paid at the exit gate, so the whole toll until the route ends. */
    fun remainCostFromLocation(location: com.brisavik.knsdk.guidance.knguidance.common.KNLocation): Int = totalCost

    /** Places along the route the route server listed with it (oil stations, cameras). */
    var aroundInfos: List<com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNAroundInfo> = emptyList()

    fun aroundInfoList(): List<com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNAroundInfo> = aroundInfos
}

class KNRouteGeometry(val polyline: KNPolyline, val distances: IntArray) {
    val geometry: KNPolyline get() = polyline
}

class KNPolyline(val points: List<IntPoint>) {
    val count: Int get() = points.size
}

/**
 * A link of a route: polyline points startPolyIdx..endPolyIdx, its road codes and its traffic
 * (speed in km/h and state code).
 */
class KNRouteLink(
    val id: Long,
    val startPolyIdx: Int,
    val endPolyIdx: Int,
    val roadClass: Int,
    val roadType: Int,
    val facilityType: Int,
    val indoorType: Int,
    val name: String?,
    var speed: Int,
    var trafficState: Int,
) {
    class NameInfo(private val name: String) {
        fun name(): String = name
    }

    val startIndex: Int get() = startPolyIdx
    val endIndex: Int get() = endPolyIdx
    val startIdx: Int get() = startPolyIdx
    val endIdx: Int get() = endPolyIdx
    val startVertexIndex: Int get() = startPolyIdx
    val endVertexIndex: Int get() = endPolyIdx
    /** The traffic state as route colouring averages it over the link's length. */
    val weight: Float get() = trafficState.toFloat()

    /** Indoor links: the building, parking lot and floor they lie in, and the floor's level (null outdoors). */
    var buildingInfo: KNRouteIndoorInfo? = null
    var parkingInfo: KNRouteIndoorInfo? = null
    var floorInfo: KNRouteIndoorInfo? = null
    var levelNumber: Int = 0
    val linkId: Long get() = id
    val type: Int get() = roadType
    /** Road width in metres; matching counts offsets beyond one and a half widths. */
    var width: Int = 0

    /** A link whose fixes could as well lie on a road above or below it (over- or underpass). */
    fun isAmbiguous(): Boolean = facilityType == 5 || facilityType == 6

    fun nameInfo(): NameInfo? = name?.let { NameInfo(it) }
    fun roadTypeCode(): Int = roadType
    fun facilityTypeCode(): Int = facilityType
    fun indoorTypeCode(): Int = indoorType
    fun trafficStateCode(): Int = trafficState
    fun trafficSpeed(): Int = speed
}

class KNRouteIndoorInfo(val id: String, val name: String)

/** A guidance point of a route: its code and the link it lies on. */
class KNRouteGuide(val rgCode: Int, val link: KNRouteLink, val distFromS: Int) {
    /** The guidance's turn information; null for a point that only marks the route. */
    var guideInfo: Any? = null
}
