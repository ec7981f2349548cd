package com.brisavik.knsdk.matching

import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.route.RouteLink

/**
 * The network link matcher's view of the latest fix: the raw and matched fixes, the best link
 * candidate (null when no link matched) and the ids of the links around the fix.
 */
internal class MatchingContext(
    private val gpsOrigin: KNGPSData,
    private val gpsMatched: KNGPSData,
    private val result: MapMatchedLinkCandidate?,
    private val linkIds: Set<Long>
) {
    val isMatched: Boolean get() = result != null

    fun gpsData(): KNGPSData = gpsOrigin

    fun matchedGpsData(): KNGPSData = gpsMatched

    fun matchResult(): MapMatchedLinkCandidate? = result

    fun containsLink(linkId: Long): Boolean = linkIds.contains(linkId)

    fun isAvailable(): Boolean = linkIds.isNotEmpty()
}

/** A network link a fix was matched to, with its matching score (1000000 is a perfect match). */
internal class MapMatchedLinkCandidate(val link: RouteLink, val score: Int) {
    fun link(): RouteLink = link

    fun score(): Int = score
}
