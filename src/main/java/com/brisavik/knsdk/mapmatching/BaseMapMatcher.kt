package com.brisavik.knsdk.mapmatching

import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteLink

/**
 * What a matcher keeps between fixes: the route, the match history (copied from the given list),
 * the last reliable state, the recent raw and matched tracks and the dead-reckoning counters.
 */
internal abstract class BaseMapMatcher(val route: KNRoute, list: List<MatchState>?) {
    val history: ArrayList<MatchState> = ArrayList(list ?: emptyList())
    var reliableState: MatchState? = null
    val gpsTrack = Track()
    val matchedTrack = Track()
    var nonTunnelSimulCnt = 0
    var distanceRemainder = 0.0
    var currentLink: KNRouteLink? = null
    var currentLinkPoint: IntPoint? = null

    abstract fun simulateAtDistance(distFrom: Int): MatchState

    abstract fun simulateBySpeed(speed_kph: Int): MatchState

    fun updateReliableState(state: MatchState) {
        reliableState = state
    }

    /**
     * The last few positions of a track, with the heading of its last step (angle) and from its
     * first to its last point (trendAngle).
     */
    class Track {
        val points = ArrayList<DoublePoint>()
        var angle = 0
        var trendAngle = 0

        fun add(p: DoublePoint) {
            points.add(p)
            if (points.size > 10) points.removeAt(0)
        }

        fun calculateAngles() {
            if (points.size < 2) return
            angle = heading(points[points.size - 2], points.last())
            trendAngle = heading(points.first(), points.last())
        }

        fun updateAngles() = calculateAngles()

        private fun heading(a: DoublePoint, b: DoublePoint): Int = GeoUtils.radianToAngle(Math.atan2(b.x - a.x, b.y - a.y))
    }
}
