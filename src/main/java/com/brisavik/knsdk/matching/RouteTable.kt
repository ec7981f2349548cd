/*
 * Holds one GPS fix, raw and matched, with its match candidates, and sets isValid once from this
 * fix and the previous table; hasCandidateForLink asks whether a link has a candidate near the
 * start candidate's cost.
 */
package com.brisavik.knsdk.matching

import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.knnetworklinkmanager.KNNetworkLinkMatchingSource
import com.brisavik.knsdk.route.NodeLinkInfo

class RouteTable (
    val gpsOrigin : KNGPSData, val gpsMatched : KNGPSData,
    val startCandidate : RouteListener?, val endCandidate : RouteListener?,
    val candidates : List<RouteListener>?, prev : RouteTable?,
    val link : NodeLinkInfo?, val matchingSource : KNNetworkLinkMatchingSource
) {
    val isValid : Boolean
    init {
        // Both this fix and prev need a visited start candidate, no end candidate and a cost at
        // the limit or above; only the network source also asks for a prev speed of at least 5.
        isValid =
            if (matchingSource == KNNetworkLinkMatchingSource.KNNetworkLinkMatchingSource_Network) {
                (prev != null && prev.startCandidate != null && prev.gpsOrigin.speed >= 5 && prev.endCandidate == null && prev.startCandidate.cost >= 998074 && prev.startCandidate.visited) &&
                        (startCandidate != null && gpsOrigin.speed >= 5 && endCandidate == null && startCandidate.cost >= 998074 && startCandidate.visited)
            } else {
                (prev != null && prev.startCandidate != null && prev.gpsOrigin.speed >= 0 && prev.endCandidate == null && prev.startCandidate.cost >= 998470 && prev.startCandidate.visited) &&
                        (startCandidate != null && gpsOrigin.speed >= 5 && endCandidate == null && startCandidate.cost >= 998470 && startCandidate.visited)
            }
    }

    /** Whether a start link was matched for this fix. */
    val isMatched: Boolean get() = startCandidate != null

    fun gpsData(): KNGPSData = gpsOrigin

    fun matchedGpsData(): KNGPSData = gpsMatched

    fun matchResult(): RouteListener? = startCandidate

    fun containsLink(linkId: Long): Boolean = hasCandidateForLink(linkId)

    /** A reliable match over this fix and the previous one. */
    fun isAvailable(): Boolean = isValid

    fun hasCandidateForLink(linkId: Long): Boolean {
        candidates?.forEach {
            // startCandidate must be non-null whenever candidates has elements; a start cost of
            // 999000 gives a threshold of 999000 - 1000 * 0.3 = 998700.
            val threshold = startCandidate!!.run { cost - (1_000_000 - cost) * 0.3 }
            if (it.link.id == linkId && (it.cost >= 998074 || it.cost > threshold))
                return true
        }
        return false
    }
}
