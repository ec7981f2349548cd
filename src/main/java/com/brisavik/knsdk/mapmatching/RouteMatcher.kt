/*
 * Matches GPS fixes against the geometry of one route and keeps a history of match states that
 * later fixes build on. Each call to matchPosition gathers nearby route candidates with
 * findCandidates, narrows and reorders them with trimCandidates and compareCandidates, then
 * decides a matching state and an elected candidate. The history is shared by all steps. It is
 * cleared whenever a state is Trusted or Arrived, so its first entry, when Trusted, is the latest
 * trusted anchor that bounds both the search window and how far a match may jump.
 */
package com.brisavik.knsdk.mapmatching

import com.brisavik.knsdk.KNLog
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.common.util.NearestPointFinder
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.actor.LineSegment
import com.brisavik.knsdk.guidance.knroutecontainer.KNMapMatchingSt
import com.brisavik.knsdk.matching.RouteTable as MatchingContext
import com.brisavik.knsdk.common.TimeUtil
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource

/**
 * The history is seeded in init, so matchPosition always has a previous state to compare with or
 * fall back to.
 */
internal abstract class RouteMatcher(aRoute: KNRoute, pHistory: List<MatchState>?) : BaseMapMatcher(aRoute, pHistory) {
    companion object {
        // Prefers candidates aligned with the heading (gap under 30) and of kind 1.
        @JvmStatic
        fun compareCandidates(pA: RouteCandidate, pB: RouteCandidate): Int {
            // Candidates fall into four tiers, best first: aligned and of kind 1, aligned only,
            // kind 1 only, neither; equal tiers compare as 0.
            val aA = Math.abs(pA.angleDiff) < 30
            val aB = Math.abs(pB.angleDiff) < 30
            val aJ = pA.kind == 1
            val aK = pB.kind == 1
            if (aA && aJ) {
                if (aB && aK) return 0
                return -1
            } else if (aA) {
                // Here A is aligned but not kind 1, so only an aligned kind 1 B ranks ahead of it.
                if (aB && aK) return 1
                if (aB) return 0
                return -1
            } else if (aJ) {
                // Here A is kind 1 but not aligned, so any aligned B ranks ahead of it.
                if (aB) return 1
                if (aK) return 0
                return -1
            } else if (!aB && !aK) {
                return 0
            } else {
                return 1
            }
        }
    }

    init {
        // The given history is copied, so the caller's list is never changed by later matching.
        val aHistory: MutableList<MatchState> = pHistory?.toMutableList() ?: ArrayList()
        history.clear(); history.addAll(aHistory)
        // Without history, the route start is taken as the first matched position.
        if (history.size == 0) {
            val knsdk = KNSDK
            // Both copies start from the most recent fix; the origin keeps the raw fix, while the
            // matched copy is moved onto the route start.
            val aLastGPS = knsdk.sharedGpsManager()!!.recentGpsData
            val aOrigin = KNGPSData(aLastGPS)
            val aLastGPS2 = knsdk.sharedGpsManager()!!.recentGpsData
            val aMatched = KNGPSData(aLastGPS2)
            val aRouteString = route.routeGeometry!!
            val aStartPos = aRouteString.polyline.points[0]
            val aRouteString2 = route.routeGeometry!!
            // The start heading uses the first two route points, so the geometry must hold at
            // least two points.
            val aStartAngle = GeoUtils.angle(aStartPos, aRouteString2.polyline.points[1])
            aMatched.pos = DoublePoint(aStartPos.x.toDouble(), aStartPos.y.toDouble())
            aMatched.angle = aStartAngle
            // The seeded candidate has zeros for its index, distance and score fields.
            val myCand = RouteCandidate(0, aMatched.pos, aMatched.angle, 0, 0, 0, 0, 0, KNRouteSource.KNRouteSource_Indoor)
            myCand.evaluate(route)
            history.add(MatchState(KNMapMatchingSt.KNMapMatchingSt_Init, aOrigin, aMatched, myCand, null))
        }
    }

    /**
     * The returned pair's second value is always true.
     */
    fun matchPosition(pGPS: KNGPSData): Pair<MatchState, Boolean> {
        val linkManager = KNSDK.sharedNetworkLinkManager()
        val aNetworkSharedData = if (linkManager != null) linkManager.matchingContext() else null
        val aPreMatchResult = history.lastOrNull()
        // When a network matching context exists, its origin and matched fixes are used instead of
        // pGPS; pGPS still decides validity and the unchanged-fix test.
        var aOrigin = if (aNetworkSharedData != null) KNGPSData(aNetworkSharedData.gpsOrigin) else KNGPSData(pGPS)
        var aMatched = if (aNetworkSharedData != null) KNGPSData(aNetworkSharedData.gpsMatched) else KNGPSData(pGPS)
        var aMatchingSt = if (aPreMatchResult != null) aPreMatchResult.matchingSt else KNMapMatchingSt.KNMapMatchingSt_Init
        var eCandidate: RouteCandidate? = null
        // The top candidate stays doubtful until it is accepted as the elect.
        var doubtfulCandidate: RouteCandidate? = null
        if (pGPS.valid) {
            // A fix is unchanged only when position, angle and speed all equal the previous
            // origin.
            if (aPreMatchResult != null && GeoUtils.isSamePoint(aOrigin.pos, aPreMatchResult.gpsOrigin.pos) && aPreMatchResult.gpsOrigin.angle == pGPS.angle && aPreMatchResult.gpsOrigin.speed == pGPS.speed) {
                // Unchanged position keeps the previous state.
                doubtfulCandidate = null
            } else {
                // The search first uses a 7-unit radius and widens to 50 only when nothing was
                // found; findCandidates returns null, never an empty list.
                var aCandidates = findCandidates(aOrigin, 7)
                if (aCandidates == null) {
                    aCandidates = findCandidates(aOrigin, 50)
                }
                if (aCandidates != null) {
                    for (iCand in aCandidates) {
                        iCand.evaluate(route)
                    }
                    trimCandidates(aCandidates)
                    // After trimming, the first candidate is the best by compareCandidates.
                    doubtfulCandidate = aCandidates.first()
                    doubtfulCandidate.evaluate(route)
                    if (doubtfulCandidate.score >= 998470) {
                        aMatchingSt = KNMapMatchingSt.KNMapMatchingSt_Trusted
                    } else if (aOrigin.isOrigin) {
                        // An origin fix is flagged off-route only when the network context rejects
                        // the candidate's link; otherwise it stays doubtful.
                        if (!isOffRoute(doubtfulCandidate, aNetworkSharedData)) {
                            aMatchingSt = KNMapMatchingSt.KNMapMatchingSt_Doubtful
                        } else {
                            aMatchingSt = KNMapMatchingSt.KNMapMatchingSt_OutOfRoute
                            doubtfulCandidate = null
                        }
                    } else {
                        aMatchingSt = KNMapMatchingSt.KNMapMatchingSt_Doubtful
                        doubtfulCandidate = null
                    }
                } else {
                    aMatchingSt = KNMapMatchingSt.KNMapMatchingSt_OutOfRoute
                    doubtfulCandidate = null
                }
            }
            if (doubtfulCandidate != null) {
                // Offsets between -30 and 0 keep the match doubtful with no elect; -30 or below
                // accepts the candidate.
                if (doubtfulCandidate.rdDelta < 0) {
                    if (doubtfulCandidate.rdDelta > -30) {
                        aMatchingSt = KNMapMatchingSt.KNMapMatchingSt_Doubtful
                        eCandidate = null
                        doubtfulCandidate = null
                    } else {
                        eCandidate = doubtfulCandidate
                        doubtfulCandidate = null
                    }
                } else {
                    // The first history entry is the latest trusted state, because the history is
                    // cleared when a Trusted state is stored.
                    val aLastTrusted = if (history.size > 0 && history.first().matchingSt == KNMapMatchingSt.KNMapMatchingSt_Trusted) history.first() else null
                    if (aLastTrusted != null) {
                        val aTimeDiffReal = TimeUtil.diffSeconds(aOrigin.timestamp, aLastTrusted.gpsOrigin.timestamp)
                        // Example: trusted speed 30 and 10 s elapsed give max(35, 50) * 10 * 0.28
                        // + 5 = 145, so the candidate may lie at most 145 ahead of the trusted
                        // match.
                        val aCutline = Math.max(aLastTrusted.gpsOrigin.speed + 5, 50) * aTimeDiffReal * 0.28 + 5
                        val aDistFromTrustMatching = doubtfulCandidate.routeDistance - aLastTrusted.elect!!.routeDistance
                        if (aDistFromTrustMatching > aCutline) {
                            KNLog("test ========> distGapFromTrustMatching : $aDistFromTrustMatching, distCutlineFromTrustMatching : $aCutline")
                            // A jump beyond the cutline is accepted only when earlier doubtful matches lead up to it.
                            var prevMatchTime = aOrigin.timestamp
                            var iS = history.size - 1
                            var continuedDoubtfulMatchingCnt = 0
                            var continuedDoubtfulMatchingDist = 0
                            var isContinued = false
                            // Walks back from the newest history entry while entries still carry a
                            // doubtful elect.
                            while (-1 < iS) {
                                val m = history[iS]
                                val doubtfulElect = m.doubtfulElect ?: break
                                val aTimeDiffReal2 = TimeUtil.diffSeconds(prevMatchTime, m.gpsOrigin.timestamp)
                                val aCutline2 = Math.max(m.gpsOrigin.speed + 10, 50) * aTimeDiffReal2 * 0.28
                                val aDistFromTrustMatching2 = doubtfulCandidate.routeDistance - doubtfulElect.routeDistance
                                // Stops when the candidate lies behind that doubtful elect or
                                // farther ahead than the reachable cutline.
                                if (aDistFromTrustMatching2 < 0 || aDistFromTrustMatching2 >= aCutline2) {
                                    break
                                }
                                continuedDoubtfulMatchingCnt++
                                continuedDoubtfulMatchingDist += aDistFromTrustMatching2
                                // Two consecutive doubtful matches covering at least 5 in total
                                // are enough to accept the jump.
                                if (continuedDoubtfulMatchingCnt >= 2 && continuedDoubtfulMatchingDist >= 5) {
                                    KNLog("test ==============> continuedDoubtfulMatchingCnt : $continuedDoubtfulMatchingCnt, continuedDoubtfulMatchingDist : $continuedDoubtfulMatchingDist")
                                    isContinued = true
                                    break
                                }
                                prevMatchTime = m.gpsOrigin.timestamp
                                iS--
                            }
                            if (!isContinued) {
                                aMatchingSt = KNMapMatchingSt.KNMapMatchingSt_Doubtful
                                eCandidate = null
                            } else {
                                eCandidate = doubtfulCandidate
                                doubtfulCandidate = null
                            }
                        } else {
                            eCandidate = doubtfulCandidate
                            doubtfulCandidate = null
                        }
                    } else {
                        eCandidate = doubtfulCandidate
                        doubtfulCandidate = null
                    }
                }
            }
            if (eCandidate != null) {
                // For link types 1, 2, 5 and 6 the matched fix is moved to the start point of the
                // link and takes the heading of its first segment; the geometry needs a point
                // after that start.
                val aLink = route.links!![eCandidate.linkIndex]
                when (aLink.type) {
                    1, 2, 5, 6 -> {
                        val aRouteString = route.routeGeometry!!
                        val aStartPos = aRouteString.polyline.points[aLink.startIndex]
                        val aRouteString2 = route.routeGeometry!!
                        val aStartAngle = GeoUtils.angle(aStartPos, aRouteString2.polyline.points[aLink.startIndex + 1])
                        aMatched.pos = DoublePoint(aStartPos.x.toDouble(), aStartPos.y.toDouble())
                        aMatched.angle = aStartAngle
                        val aRouteString3 = route.routeGeometry!!
                        eCandidate.rd = aRouteString3.distances[aLink.startIndex]
                        eCandidate.angle = aStartAngle
                    }
                    else -> {
                        aMatched.pos = eCandidate.pos
                        aMatched.angle = eCandidate.angle
                    }
                }
            }
            // A match within 10 of the route's total distance counts as Arrived, overriding any
            // other state.
            aMatchingSt = if (eCandidate != null && eCandidate.routeDistance > route.totalDist - 10) KNMapMatchingSt.KNMapMatchingSt_Arrived else aMatchingSt
            nonTunnelSimulCnt = 0
        }
        // Without a new elect, the previous elect and matched position are carried forward while
        // the new state is kept.
        if (eCandidate == null && aPreMatchResult != null && aPreMatchResult.elect != null) {
            eCandidate = aPreMatchResult.elect
            when (aMatchingSt) {
                KNMapMatchingSt.KNMapMatchingSt_Arrived, KNMapMatchingSt.KNMapMatchingSt_OutOfRoute, KNMapMatchingSt.KNMapMatchingSt_UnMatched -> {
                }
                else -> {
                    aMatched.pos = aPreMatchResult.gpsMatched.pos
                    aMatched.angle = aPreMatchResult.gpsMatched.angle
                }
            }
        }
        val aNewMatchResult = MatchState(aMatchingSt, aOrigin, aMatched, eCandidate, doubtfulCandidate)
        // Only states whose elect reaches this confidence are passed to recordMatchState.
        if (aNewMatchResult.elect != null && aNewMatchResult.elect!!.score >= 998074) {
            updateReliableState(aNewMatchResult)
        }
        // Clearing before adding leaves the new Trusted or Arrived state as the first entry, which
        // findCandidates and matchPosition then use as their anchor.
        if (aNewMatchResult.matchingSt == KNMapMatchingSt.KNMapMatchingSt_Trusted || aNewMatchResult.matchingSt == KNMapMatchingSt.KNMapMatchingSt_Arrived) {
            history.clear()
        }
        history.add(aNewMatchResult)
        if (aPreMatchResult != null) {
            aNewMatchResult.isSameAs(aPreMatchResult)
        }
        return Pair(aNewMatchResult, true)
    }

    fun isOffRoute(pCandidate: RouteCandidate?, pNetworkData: MatchingContext?): Boolean {
        // A missing context, an invalid context or a candidate within 10 of the route is never
        // treated as off-route.
        if (pNetworkData == null || pCandidate!!.offDistance <= 10 || !pNetworkData.isValid) {
            return false
        }
        return if (!pNetworkData.hasCandidateForLink(route.links!![pCandidate.linkIndex].linkId.toLong())) true else false
    }

    /**
     * Returns the best candidate of each scanned link, sorted, or null when no link gives one.
     */
    fun findCandidates(pGPS: KNGPSData, pDist: Int): ArrayList<RouteCandidate>? {
        var aChunkIndex = 0
        val aScanBBox = MBR(IntPoint(), IntPoint())
        val aDist = pDist.toDouble()
        // The scan box is a square around the fix; position (100, 200) with pDist 7 gives corners
        // (93, 193) and (107, 207).
        aScanBBox.min.x = (pGPS.pos.x - aDist).toInt()
        aScanBBox.min.y = (pGPS.pos.y - aDist).toInt()
        aScanBBox.max.x = (pGPS.pos.x + aDist).toInt()
        aScanBBox.max.y = (pGPS.pos.y + aDist).toInt()
        val aSeg = LineSegment(IntPoint(), IntPoint())
        val aSegBBox = MBR(IntPoint(), IntPoint())
        val aNNFinder = NearestPointFinder()
        val aPointArray = route.routeGeometry!!.polyline.points
        val aDistanceArray = route.routeGeometry!!.distances
        var aTrustedMatching = history.firstOrNull()
        if (aTrustedMatching != null && aTrustedMatching.matchingSt != KNMapMatchingSt.KNMapMatchingSt_Trusted) {
            aTrustedMatching = null
        }
        val aLastMatching = history.lastOrNull()
        val aLinks = route.links!!
        var aChunkEndIndex: Int
        if (aTrustedMatching != null) {
            // Only links around the last trusted match, within the distance reachable since then, are scanned.
            val aTimeDiffReal = TimeUtil.diffSeconds(pGPS.timestamp, aTrustedMatching.gpsOrigin.timestamp) + 1.0
            val aLowerLimit = aTrustedMatching.routeDistance() - 30
            val aUpperLimit = aTrustedMatching.routeDistance() + 30
            // Example: trusted distance 500, speed 30 and 9 s elapsed give max(40, 50) * 10 * 0.28
            // + 530 = 670.
            val aCutline = Math.max(aTrustedMatching.gpsOrigin.speed + 10, 50) * aTimeDiffReal * 0.28 + aUpperLimit
            aChunkIndex = aTrustedMatching.linkIndex()
            // Moves back from the trusted link until a link starts before the lower limit, or link
            // 0 is reached.
            while (aChunkIndex > 0) {
                if (aDistanceArray[aLinks[aChunkIndex].startIndex] < aLowerLimit) {
                    break
                }
                aChunkIndex--
            }
            aChunkEndIndex = aChunkIndex
            // The end is exclusive: scanning stops at the first link that starts at or past the
            // cutline.
            while (aChunkEndIndex < aLinks.size) {
                if (aDistanceArray[aLinks[aChunkEndIndex].startIndex] >= aCutline) {
                    break
                }
                aChunkEndIndex++
            }
        } else {
            // Without a trusted anchor, only links starting within the first 30 of the route are
            // scanned, from link 0.
            aChunkEndIndex = 0
            while (aChunkEndIndex < aLinks.size) {
                if (aDistanceArray[aLinks[aChunkEndIndex].startIndex] >= 30) {
                    break
                }
                aChunkEndIndex++
            }
        }
        var aCandidate: ArrayList<RouteCandidate>? = null
        while (aChunkIndex < aChunkEndIndex) {
            val aLink = aLinks[aChunkIndex]
            val aPrevLink = if (aChunkIndex > 0) aLinks[aChunkIndex - 1] else null
            val aNextLink = if (aChunkIndex < aLinks.size - 1) aLinks[aChunkIndex + 1] else null
            var aBestCandidate: RouteCandidate? = null
            var aMaybeCandidate: RouteCandidate? = null
            // A link is scanned when it or a neighbouring link lies on the floor of the GPS position.
            if (aLink.floorInfo!!.name == pGPS.indoorLocInfo!!.floorDisplayName
                || (aPrevLink != null && aPrevLink.floorInfo!!.name == pGPS.indoorLocInfo!!.floorDisplayName)
                || (aNextLink != null && aNextLink.floorInfo!!.name == pGPS.indoorLocInfo!!.floorDisplayName)) {
                // Each segment joins consecutive points from geoStart to geoEnd of the link.
                var iChild = aLink.startIndex
                val aEndIndex = aLink.endIndex
                while (iChild < aEndIndex) {
                    val aStartIndex = iChild
                    iChild++
                    aSeg.start.x = aPointArray[aStartIndex].x
                    aSeg.start.y = aPointArray[aStartIndex].y
                    aSeg.end.x = aPointArray[iChild].x
                    aSeg.end.y = aPointArray[iChild].y
                    aSegBBox.set(aSeg.start.x, aSeg.start.y, aSeg.end.x, aSeg.end.y)
                    // The cheap box test filters segments before the nearest-point search; the
                    // exact distance is then checked against the radius.
                    if (GeoUtils.intersects(aScanBBox, aSegBBox)) {
                        aNNFinder.find(pGPS.intPos, aSeg)
                        if (aNNFinder.distance <= aDist) {
                            // The heading comes from atan2(dx, dy), measured from the y axis.
                            val aSegAngle = GeoUtils.toHeading(Math.atan2((aSeg.end.x - aSeg.start.x).toFloat().toDouble(), (aSeg.end.y - aSeg.start.y).toFloat().toDouble()).toFloat())
                            // Route distance is the cumulative distance at the segment start plus
                            // the distance from that start to the nearest point.
                            val aRouteDist = GeoUtils.distanceXY(aPointArray[aStartIndex].x, aPointArray[aStartIndex].y, aNNFinder.nearest.x, aNNFinder.nearest.y) + aDistanceArray[aStartIndex]
                            val aOffset = aNNFinder.distance
                            val aAngleGap = Math.abs(GeoUtils.angleDiff(pGPS.angle, aSegAngle))
                            // The delta is measured from the last match unless that match is still
                            // Init, in which case the full route distance is used.
                            val aDeltaDist = if (aLastMatching != null && aLastMatching.matchingSt != KNMapMatchingSt.KNMapMatchingSt_Init) aRouteDist - aLastMatching.routeDistance() else aRouteDist
                            // Segments running against the GPS heading by more than 155 are
                            // dropped.
                            if (aAngleGap <= 155) {
                                val iCandidate = RouteCandidate(aStartIndex, aNNFinder.nearest, aSegAngle, aNNFinder.found, aRouteDist.toInt(), aAngleGap, aDeltaDist.toInt(), aOffset.toInt(), route.routeSource)
                                if (aBestCandidate == null || iCandidate.score > aBestCandidate.score) {
                                    aBestCandidate = iCandidate
                                }
                                if (iCandidate.kind == 1 && (aMaybeCandidate == null || aMaybeCandidate.score < iCandidate.score)) {
                                    aMaybeCandidate = iCandidate
                                }
                            }
                        }
                    }
                }
            }
            if (aBestCandidate != null) {
                if (aCandidate == null) {
                    aCandidate = ArrayList<RouteCandidate>()
                }
                var aElect: RouteCandidate = aBestCandidate
                if (aMaybeCandidate != null && aMaybeCandidate != aBestCandidate) {
                    val aBestScore = aBestCandidate.score
                    // A kind 1 candidate replaces the top score when within half the best score's
                    // gap to 1000000; best 999000 gives threshold 998500.
                    if (aMaybeCandidate.score > aBestScore - (1000000 - aBestScore) * 0.5) {
                        aElect = aMaybeCandidate
                    }
                }
                aCandidate.add(aElect)
            }
            aChunkIndex++
        }
        // The list is created only when a candidate is added, so a result that is not null always
        // has at least one entry.
        aCandidate?.sortWith(compareByDescending { it.score })
        return aCandidate
    }

    fun trimCandidates(pCandidates: ArrayList<RouteCandidate>) {
        // The list must not be empty; the first score after sorting sets the threshold, for
        // example 999000 gives 998500.
        val cutline = pCandidates.first().score
        pCandidates.retainAll { it.score >= cutline - (1000000 - cutline) * 0.5 }
        // Survivors are reordered by heading and kind, so matchPosition's first() picks by tier
        // rather than by score alone.
        pCandidates.sortWith(Comparator { pA, pB -> compareCandidates(pA, pB) })
    }
}
