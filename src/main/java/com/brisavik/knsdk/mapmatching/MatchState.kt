/*
 * Holds one matching decision: its state, the raw and matched GPS fixes, the elected candidate and
 * an optional doubtful candidate. Distance, link and guidance values come from the elect and are 0
 * when there is none. Equality compares all five fields, and the hash is built from the same
 * fields, so equal states hash alike.
 */
package com.brisavik.knsdk.mapmatching

import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.guidance.knroutecontainer.KNMapMatchingSt

internal class MatchState(val matchingSt: KNMapMatchingSt, val gpsOrigin: KNGPSData, val gpsMatched: KNGPSData, val elect: RouteCandidate?, val doubtfulElect: RouteCandidate?) {

    val state: KNMapMatchingSt get() = matchingSt
    val gps: KNGPSData get() = gpsOrigin
    val mappedGps: KNGPSData get() = gpsMatched
    val candidate: RouteCandidate? get() = elect
    val pendingCandidate: RouteCandidate? get() = doubtfulElect

    fun getMappedRd(): Int = routeDistance()

    fun getMappedIdx(): Int = linkIndex()

    fun getMappedLinkIdx(): Int = elect?.routeLinkIndex ?: 0

    fun isSameMatch(other: MatchState): Boolean = isSameAs(other)

    fun routeDistance(): Int {
        return elect?.routeDistance ?: 0
    }

    fun distFromStart(): Int = routeDistance()

    fun linkIndex(): Int {
        return elect?.linkIndex ?: 0
    }

    fun linkId(): Int {
        return elect?.linkId ?: 0
    }

    fun guidanceIndex(): Int {
        return elect?.guidanceIndex ?: 0
    }

    /**
     * True only when this state has an elect at the same route distance and the matched fixes
     * agree in position, angle, speed and validity; a state without an elect never matches.
     */
    fun isSameAs(aMatchingResult: MatchState): Boolean {
        return ((elect != null && elect.routeDistance == aMatchingResult.routeDistance()) && GeoUtils.isSamePoint(gpsMatched.pos, aMatchingResult.gpsMatched.pos)) && gpsMatched.angle == aMatchingResult.gpsMatched.angle && gpsMatched.speed == aMatchingResult.gpsMatched.speed && gpsMatched.valid == aMatchingResult.gpsMatched.valid
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is MatchState) {
            return false
        }
        val other2 = other
        // The state is compared by identity, which is enough for enum constants.
        if (matchingSt !== other2.matchingSt) {
            return false
        }
        if (gpsOrigin != other2.gpsOrigin) {
            return false
        }
        if (gpsMatched != other2.gpsMatched) {
            return false
        }
        if (elect != other2.elect) {
            return false
        }
        return if (doubtfulElect == other2.doubtfulElect) true else false
    }

    public override fun hashCode(): Int {
        // Fields are combined in the order equals checks them, with 0 for a missing candidate.
        return (((((((matchingSt.hashCode() * 31) + gpsOrigin.hashCode()) * 31) + gpsMatched.hashCode()) * 31) + (elect?.hashCode() ?: 0)) * 31) + (doubtfulElect?.hashCode() ?: 0)
    }

    public override fun toString(): String {
        return "KNMapMatchingResult(matchingSt=$matchingSt, gpsOrigin=$gpsOrigin, gpsMatched=$gpsMatched, elect=$elect, doubtfulElect=$doubtfulElect)"
    }
}
