/*
 * Represents a point on or off a navigation route, with its position, its distance from the route
 * start, its link and polyline indexes, and road attributes copied from the route's link list. The
 * constructors set the location type. Route-backed instances get OnRoute or Indoor in the init
 * block, raw instances are built from a tag plus road and facility codes, and virtual-route
 * instances from a distance and a road code. The comparison methods use route distances,
 * cumulative polyline distances and link speeds when both locations share a route, and fall back
 * to zero, straight-line distance or the target link's own values when they do not.
 * locationAfterDist walks links and polyline segments to interpolate a new location forward or
 * back along the route.
 */
package com.brisavik.knsdk.guidance.knguidance.common

import com.brisavik.knsdk.KNFacilityType
import com.brisavik.knsdk.KNLocationType
import com.brisavik.knsdk.KNRoadType
import com.brisavik.knsdk.KNTrafficState
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource

/**
 * The init block runs as part of this primary constructor, before any secondary constructor body,
 * so the secondary bodies that set locationType, roadType or tag overwrite what init wrote.
 */
class KNLocation(val pos: DoublePoint, val route: KNRoute?, val distFromS: Int, val linkIdx: Int, val polyIdx: Int) {
    /**
     * This is set only by init when the route yields a link list, or by the Raw and VirtualRoute
     * constructors; reading it on any other instance throws UninitializedPropertyAccessException.
     */
    lateinit var locationType: KNLocationType
        private set
    var roadName: String? = null
        private set
    var roadType: KNRoadType = KNRoadType.KNRoadType_Unknown
        private set
    var facilityType: KNFacilityType = KNFacilityType.KNFacilityType_Unknown
        private set
    var trafficSt: KNTrafficState = KNTrafficState.KNTrafficState_Unknown
        private set
    /**
     * Stays -1 unless init copies a link's traffic speed.
     */
    var trafficSpd = -1
        private set

    var tag = -1

    /**
     * Converts integer coordinates to doubles and otherwise behaves like the primary constructor.
     */
    constructor(aPos: IntPoint, route: KNRoute?, distFromS: Int, linkIdx: Int, polyIdx: Int) : this(
        DoublePoint(
            aPos.x.toDouble(), aPos.y.toDouble()
        ), route, distFromS, linkIdx, polyIdx
    )

    constructor(aPos: DoublePoint, route: KNRoute?, distFromS: Int, linkIdx: Int, polyIdx: Int, tag: Int) : this(
        aPos,
        route,
        distFromS,
        linkIdx,
        polyIdx
    ) {
        this.tag = tag
    }

    /**
     * 경로 없이 도로 종류와 시설물 종류만 갖는 Raw 위치 정보
     */
    constructor(aPos: DoublePoint, tag: Int, roadType: Int, faciType: Int) : this(aPos, tag) {
        // Facility codes 1 to 4 map the same way as in init; any other code, including 0, gives
        // Road.
        this.roadType = roadTypeOf(roadType)
        facilityType = when (faciType) {
            1 -> KNFacilityType.KNFacilityType_Bridge
            2 -> KNFacilityType.KNFacilityType_Tunnel
            3 -> KNFacilityType.KNFacilityType_OverPath
            4 -> KNFacilityType.KNFacilityType_UnderPath
            else -> KNFacilityType.KNFacilityType_Road
        }
    }

    /**
     * With a null route the init block does nothing, and both indexes and distFromS are -1.
     */
    constructor(aPos: DoublePoint, tag: Int) : this(aPos, null, -1, -1, -1, tag) {
        locationType = KNLocationType.KNLocationType_Raw
    }

    constructor(aPos: IntPoint, distFromS: Int, roadType: Int) : this(
        DoublePoint(
            aPos.x.toDouble(), aPos.y.toDouble()
        ), distFromS, roadType
    )

    /**
     * Has a null route, link and polyline indexes of -1, and a tag of -1.
     */
    constructor(aPos: DoublePoint, distFromS: Int, roadType: Int) : this(
        aPos, null, distFromS, -1, -1, -1
    ) {
        this.roadType = roadTypeOf(roadType)
        locationType = KNLocationType.KNLocationType_VirtualRoute
    }

    init {
        if (route != null) {
            val aLinkInfoList = route.getLinkList()
            if (aLinkInfoList != null) {
                // linkIdx must be a valid index into the link list, otherwise the lookup throws.
                val nameInfo = aLinkInfoList[linkIdx].nameInfo()
                roadName = nameInfo?.name()
                // Network-sourced routes take the link's road and facility codes; every other
                // source is treated as indoor.
                if (route.routeSource == KNRouteSource.KNRouteSource_Network) {
                    locationType = KNLocationType.KNLocationType_OnRoute
                    roadType = roadTypeOf(aLinkInfoList[linkIdx].roadTypeCode())
                    facilityType = when (aLinkInfoList[linkIdx].facilityTypeCode()) {
                        1 -> KNFacilityType.KNFacilityType_Bridge
                        2 -> KNFacilityType.KNFacilityType_Tunnel
                        3 -> KNFacilityType.KNFacilityType_OverPath
                        4 -> KNFacilityType.KNFacilityType_UnderPath
                        else -> KNFacilityType.KNFacilityType_Road
                    }
                } else {
                    locationType = KNLocationType.KNLocationType_Indoor
                    roadType = KNRoadType.KNRoadType_Indoor
                    // Indoor codes 3, 4 and anything unlisted become IndoorRoad.
                    facilityType = when (aLinkInfoList[linkIdx].indoorTypeCode().toInt()) {
                        1 -> KNFacilityType.KNFacilityType_IndoorToUpFloor
                        2 -> KNFacilityType.KNFacilityType_IndoorToDownFloor
                        5 -> KNFacilityType.KNFacilityType_IndoorExit
                        6 -> KNFacilityType.KNFacilityType_IndoorEnterance
                        else -> KNFacilityType.KNFacilityType_IndoorRoad
                    }
                }
                // Chooses the enum constant whose value equals the link's code, falling back to
                // Unknown when none matches.
                trafficSt = KNTrafficState.values().find { it.value == aLinkInfoList[linkIdx].trafficStateCode() } ?: KNTrafficState.KNTrafficState_Unknown
                trafficSpd = aLinkInfoList[linkIdx].trafficSpeed()
            }
        }
    }

    /**
     * 리턴값의 10의 자리 이상은 거리 비율로 가중한 평균 속도, 1의 자리는 고려된 구간의 TraffSt
     */
    fun avrTrafStToLocation(aLocation: KNLocation): Int {
        // On differing or missing routes the result packs the target link's speed and state, which
        // requires aLocation.route and its links to be non-null.
        if (route == null || route != aLocation.route) {
            return aLocation.route!!.links!![aLocation.linkIdx].speed * 10 + aLocation.route!!.links!![aLocation.linkIdx].trafficState
        }

        // Buckets are indexed by road class: 0 and 1 have their own bucket, and every other class
        // goes to bucket 2.
        val lens = FloatArray(4) { 0f }
        val averageRates = FloatArray(4) { 0f }

        // Sums the length of links whose traffic state is 0.
        var sumLens = 0.0f
        val routeGeomet = route.routeGeometry
        val cumDists = routeGeomet!!.distances

        var i: Int = linkIdx
        val toIdx: Int = aLocation.linkIdx
        // Covers links from this link up to, but not including, the target's link; when both are
        // on the same link the loop is skipped, and the fallback at the end is used.
        while (i < toIdx) {
            val aLink = route.links!!.get(i)
            val trafStIdx = if (aLink.roadClass.toInt() == 0 || aLink.roadClass.toInt() == 1) aLink.roadClass.toInt() else 2
            // Link length is taken from the cumulative distances at its first and last polyline
            // points; zero-length links are ignored.
            val len = (cumDists[aLink.endPolyIdx] - cumDists[aLink.startPolyIdx]).toFloat()

            if (len > 0) {
                // This keeps a running length-weighted mean per bucket; for example, 100 m at 40
                // followed by 50 m at 70 gives (4000+3500)/150 = 50.
                averageRates[trafStIdx] =
                    (averageRates[trafStIdx] * lens[trafStIdx] + aLink.speed * len) / (lens[trafStIdx] + len)
                lens[trafStIdx] += len
                if (aLink.trafficState.toInt() == 0) sumLens += len
            }
            i++
        }

        var averageRt = -1
        val totLens = lens[0] + lens[1] + lens[2]
        if (totLens > 0) {
            val normalRt = averageRates[0] * lens[0]
            val uppperRt = averageRates[1] * lens[1]
            val lowerRt = averageRates[2] * lens[2]
            val sumAverRts = normalRt
                .plus(uppperRt)
                .plus(lowerRt)
            val averageRate = sumAverRts / totLens
            averageRt = averageRate.toInt()
            var trafStIdx: Int

            // When at least 80% of the covered length has traffic state 0, the packed state is 0,
            // whatever the speed.
            if (sumLens != 0f && !(sumLens / totLens < 0.8f)) {
                trafStIdx = 0
            } else if (lens[0] > 0 && lens[0] / totLens > 0.8f) {
                // When one road class covers more than 80% of the length, that class's thresholds
                // apply; for example, 90% class 0 at an average of 55 gives state 3.
                trafStIdx = if (averageRate >= 80) 4 else if (averageRate >= 50) 3 else if (averageRate >= 20) 2 else 1
            } else if (lens[1] > 0 && lens[1] / totLens > 0.8f) {
                trafStIdx = if (averageRate >= 60) 4 else if (averageRate >= 40) 3 else if (averageRate >= 20) 2 else 1
            } else if (lens[2] > 0 && lens[2] / totLens > 0.8f) {
                trafStIdx = if (averageRate >= 40) 4 else if (averageRate >= 20) 3 else if (averageRate >= 10) 2 else 1
            } else {
                // 도로 등급별 가중치를 적용한 평균으로 혼잡도만 판단
                val weightedRt = (normalRt + uppperRt * 1.3f + lowerRt * 2).div(totLens)
                trafStIdx = if (weightedRt >= 80) 4 else if (weightedRt >= 50) 3 else if (weightedRt >= 20) 2 else 1
            }
            // The speed goes in the tens and above and the state in the units; for example, 35 and
            // 3 give 353.
            averageRt *= 10
            averageRt += trafStIdx
        } else {
            // If no covered link has length, the result uses the target link's own speed and
            // state.
            averageRt = aLocation.route!!.links!![aLocation.linkIdx].speed * 10
            averageRt += aLocation.route!!.links!![aLocation.linkIdx].trafficState
        }

        return averageRt
    }

    /**
     * Returns 0 when the routes differ; otherwise the route measures the range between the two
     * start distances.
     */
    fun costToLocation(aLocation: KNLocation): Int {
        return if (route == null || route != aLocation.route) {
            0
        } else {
            route.getLengthInRange(distFromS, aLocation.distFromS)
        }
    }

    /**
     * On differing routes, a VirtualRoute location returns its own distFromS, and any other type
     * returns the straight-line distance truncated to an Int.
     */
    fun distToLocation(aLocation: KNLocation): Int {
        return if (route == null || route != aLocation.route) {
            when {
                locationType === KNLocationType.KNLocationType_VirtualRoute -> {
                    distFromS
                }
                else -> {
                    GeoUtils.distance(aLocation.pos, pos).toInt()
                }
            }
        } else {
            // A signed result that is negative when the target lies behind this location.
            aLocation.distFromS - distFromS
        }
    }

    /**
     * Ignores position, so two points with equal route and distance count as the same.
     */
    fun isSameToLocation(aLocation: KNLocation): Boolean {
        return route == aLocation.route && distFromS == aLocation.distFromS
    }

    /**
     * Returns null when there is no route; otherwise the result always carries this location's
     * route.
     */
    fun locationAfterDist(aDist: Int): KNLocation? {
        var nAccDist = 0
        var nAppliedDist = 0
        var dPos = DoublePoint(0.0, 0.0)

        var to = 0
        var from = 0
        return route?.let { route ->
            when {
                // If no link contains the target, the defaults keep the last link and the segment
                // starting at point pointCount-2.
                aDist > 0 -> {
                    val routeGeometry = route.routeGeometry
                    val cumDists = routeGeometry!!.distances
                    from = routeGeometry.polyline.count - 2
                    to = route.links!!.lastIndex
                    nAccDist = distFromS + aDist
                    // Clamps to the cumulative distance of point pointCount-2; for example, a
                    // target of 5200 with that value at 5000 is applied as 5000.
                    nAppliedDist = minOf(nAccDist, route.routeGeometry!!.distances[from])
                    // Finds, from the current link onward, the link whose half-open cumulative
                    // range contains the target, and then the last polyline point inside it whose
                    // cumulative distance does not exceed the target.
                    for (idx in linkIdx until route.links!!.size) {
                        val link = route.links!![idx]
                        if (nAppliedDist >= cumDists[link.startPolyIdx] && nAppliedDist < cumDists[link.endPolyIdx]) {
                            to = idx
                            from = link.startPolyIdx
                            for (i in (link.startPolyIdx + 1) until link.endPolyIdx) {
                                if (nAppliedDist < route.routeGeometry!!.distances[i]) {
                                    break
                                }
                                from = i
                            }
                            break
                        }
                    }
                    val aPolyline = routeGeometry.polyline
                    // Interpolates linearly along the segment from point from to from+1; for
                    // example, cumulative distances of 100 and 200 with a target of 150 place the
                    // point halfway.
                    dPos =
                        DoublePoint(
                            aPolyline.points[from].x.toDouble() + ((nAppliedDist - cumDists[from]) / (cumDists[from + 1] - cumDists[from]).toDouble() * (aPolyline.points[from + 1].x - aPolyline.points[from].x)).toFloat(),
                            aPolyline.points[from].y.toDouble() + ((nAppliedDist - cumDists[from]) / (cumDists[from + 1] - cumDists[from]).toDouble() * (aPolyline.points[from + 1].y - aPolyline.points[from].y)).toFloat()
                        )
                }
                // Negative targets are clamped at 0, and links are scanned backward from linkIdx
                // down to 0.
                aDist < 0 -> {
                    from = 0
                    nAccDist = distFromS + aDist
                    nAppliedDist = if (nAccDist > 0) nAccDist else 0
                    val routeGeometry = route.routeGeometry
                    dPos = DoublePoint(routeGeometry!!.polyline.points[0].x.toDouble(), routeGeometry.polyline.points[0].y.toDouble())
                    var i = linkIdx
                    while (i > -1) {
                        val link = route.links!![i]
                        if (nAppliedDist >= route.routeGeometry!!.distances[link.startPolyIdx] && nAppliedDist < route.routeGeometry!!.distances[link.endPolyIdx]) {
                            from = link.startPolyIdx
                            to = i
                            for (j in (link.startPolyIdx + 1) until link.endPolyIdx) {
                                if (nAppliedDist < route.routeGeometry!!.distances[j]) {
                                    break
                                }
                                from = j
                            }
                            break
                        }
                        i--
                    }
                    val aPolyline = route.routeGeometry!!.polyline
                    val cumDists = route.routeGeometry!!.distances
                    dPos =
                        DoublePoint(
                            aPolyline.points[from].x.toDouble() + ((nAppliedDist - cumDists[from]) / (cumDists[from + 1] - cumDists[from]).toDouble() * (aPolyline.points[from + 1].x - aPolyline.points[from].x)).toFloat(),
                            aPolyline.points[from].y.toDouble() + ((nAppliedDist - cumDists[from]) / (cumDists[from + 1] - cumDists[from]).toDouble() * (aPolyline.points[from + 1].y - aPolyline.points[from].y)).toFloat()
                        )
                }
                else -> {
                    // A zero distance copies the current position, indexes and distance.
                    to = linkIdx
                    from = polyIdx
                    nAppliedDist = distFromS
                    dPos =
                        DoublePoint(
                            pos.x,
                            pos.y
                        )
                }
            }
            // The init block re-reads the road attributes for link to on the new instance.
            KNLocation(dPos, this.route, nAppliedDist, to, from)
        }
    }

    fun timeToLocation(aLocation: KNLocation): Int {
        return if (route == null || route != aLocation.route) {
            0
        } else {
            // Delegates to the route with both link indexes and start distances; differing or
            // missing routes give 0.
            route.getDistanceBetween(linkIdx, distFromS, aLocation.linkIdx, aLocation.distFromS)
        }
    }

    override fun toString(): String {
        return "KNLocation : route(${this.route}), pos(${this.pos.x}, ${this.pos.y}), dist($distFromS), index($linkIdx, $polyIdx), $roadName, roadType($roadType), faciType($facilityType), traffSt(${trafficSt.value})"
    }

    companion object {
        @JvmStatic
        fun roadTypeOf(type: Int): KNRoadType {
            return when (type) {
                10 -> KNRoadType.KNRoadType_Ferry
                0, 1 -> KNRoadType.KNRoadType_Highway
                2, 3, 4, 5, 6, 7 -> KNRoadType.KNRoadType_GeneralRoad
                100 -> KNRoadType.KNRoadType_Indoor
                else -> KNRoadType.KNRoadType_NarrowRoad
            }
        }
    }
}
