/*
 * Describes one link that a GPS fix could match, and scores it at construction: cost falls from
 * 1,000,000 by a growing penalty on heading gap and on approach gap, and the approach weight
 * depends on the matching source. cost and visited are mutable and are left out of equals and
 * hashCode, which compare only the constructor values.
 */
package com.brisavik.knsdk.matching

import com.brisavik.knsdk.common.knnetworklinkmanager.KNNetworkLinkMatchingSource
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.formatting.HashUtil
import com.brisavik.knsdk.route.NodeLinkInfo
import kotlin.math.max
import kotlin.math.min

class RouteListener(val link : NodeLinkInfo, val index : Int, val pos : DoublePoint, val angle : Int, val section : Int, val distFromStart : Int, val angleGap: Int, val approachGap: Int, val matchingSource : KNNetworkLinkMatchingSource) {
    var cost : Int = 0
    var visited : Boolean = false

    init {
        cost = if (matchingSource == KNNetworkLinkMatchingSource.KNNetworkLinkMatchingSource_Network) {
            // A negative angleGap drops the angle penalty and starts from 998,074 instead, and max
            // keeps cost from going below 0. For the network source with angleGap 10 and
            // approachGap 5, cost is 1,000,000 - 155 - 410 = 999,435.
            if (angleGap >= 0) max(0, 1_000_000 - computeCost(angleGap, 1) - computeCost(approachGap, 4))
            else max(0, 998_074 - computeCost(approachGap, 4))
        } else {
            if (angleGap >= 0) max(0, 1_000_000 - computeCost(angleGap, 1) - computeCost(approachGap, 6))
            else max(0, 998_074 - computeCost(approachGap, 6))
        }
    }

    /**
     * This value is above the 1,000,000 ceiling of the scoring formula, so no scored candidate can
     * reach it.
     */
    fun markUnreachable() { cost = 1_000_001 }

    fun score(): Int = cost

    fun link(): NodeLinkInfo = link

    companion object {
        /**
         * The input is capped at 45,000, and a capped value n becomes 10n + n(n+1)/2, so the
         * penalty grows faster than linearly; a value of 10 with weight 1 gives 100 + 55 = 155.
         */
        @JvmStatic
        fun computeCost(value: Int, weight: Int): Int = min(value * weight, 45_000).let { it * 10 + ((it + 1) * it shr 1) }
    }

    override fun hashCode(): Int {
        var result = link.hashCode() * 31
        result = HashUtil.combine(index, result, 31)
        result = (pos.hashCode() + result) * 31
        result = HashUtil.combine(angle, result, 31)
        result = HashUtil.combine(section, result, 31)
        result = HashUtil.combine(distFromStart, result, 31)
        result = HashUtil.combine(angleGap, result, 31)
        result = HashUtil.combine(approachGap, result, 31)
        return matchingSource.hashCode() + result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RouteListener) return false
        if (link != other.link) return false
        if (index != other.index) return false
        if (pos != other.pos) return false
        if (angle != other.angle) return false
        if (section != other.section) return false
        if (distFromStart != other.distFromStart) return false
        if (angleGap != other.angleGap) return false
        if (approachGap != other.approachGap) return false
        if (matchingSource != other.matchingSource) return false
        return true
    }

    override fun toString(): String {
        return "KNNetworkLinkMatching_Candidate(" +
                "link=$link, " +
                "idx=$index, " +
                "pos=$pos, " +
                "angle=$angle, " +
                "section=$section, " +
                "distFromS=$distFromStart, " +
                "angleGap=$angleGap, " +
                "approachGap=$approachGap, " +
                "matchingSource=$matchingSource)"
    }
}
