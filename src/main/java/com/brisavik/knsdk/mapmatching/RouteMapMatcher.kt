/*
 * Snaps GPS fixes onto a route's polyline and gives each fix a matching state: Init, Trusted,
 * Doubtful, Simulated, UnMatched, OutOfRoute or Arrived. match() finds projection candidates per
 * route link, ranks them, runs off-route and jump checks, or dead-reckons along the route when
 * fixes are invalid, then appends a MatchState to the inherited history. History is cleared on
 * every Trusted or Arrived state, so its first entry anchors later search windows and plausibility
 * checks. simulateAtDistance and simulateBySpeed build synthetic trusted fixes by interpolating
 * along the polyline. The matched link is shared with other matchers through MatchedLinkStore,
 * which is written under its own lock.
 */
package com.brisavik.knsdk.mapmatching

import com.brisavik.knsdk.KNLog
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.actor.LineSegment as Segment
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.common.util.SegmentProjector
import com.brisavik.knsdk.guidance.knroutecontainer.KNMapMatchingSt
import com.brisavik.knsdk.matching.RouteTable as MatchingContext
import com.brisavik.knsdk.common.TimeUtil as TimeUtils
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute

import java.util.ArrayList
import java.util.Calendar

import kotlin.Pair
import kotlin.math.atan2

/**
 * Matcher bound to one route; it relies on the base class for history, reliableState, the gps and
 * matched tracks and nonTunnelSimulCnt, which carry state between match calls.
 */
internal class RouteMapMatcher(aRoute: KNRoute, list: List<MatchState>?) : BaseMapMatcher(aRoute, list) {

    /**
     * An empty history is seeded with an Init state built from the GPS manager's most recent fix,
     * so this needs a recent fix to exist. That lets lastOrNull() callers treat the first real fix
     * as "still initializing".
     */
    init {
        if (history.size == 0) {
            val initState = MatchState(
                KNMapMatchingSt.KNMapMatchingSt_Init,
                KNSDK.sharedGpsManager()?.recentGpsData!!,
                KNSDK.sharedGpsManager()?.recentGpsData!!,
                null,
                null
            )
            history.add(initState)
        }
        // The current link is restored from the shared store, so a new matcher for the route
        // starts from the link an earlier matcher last confirmed.
        currentLink = MatchedLinkStore.link
        currentLinkPoint = MatchedLinkStore.point
    }

    /**
     * Places a synthetic fix at a given route distance by linear interpolation. Only 0..totalDist
     * yields a candidate, and the method needs a non-empty history for the speed.
     */
    override fun simulateAtDistance(distFrom: Int): MatchState
    {
        val gps = KNGPSData()
        val last = history.lastOrNull()
        val candidate = if (route.totalDist >= distFrom && distFrom >= 0) {
            val polyline = route.routeGeometry!!.polyline
            val distances = route.routeGeometry!!.distances

            var idx = 0
            // Finds the segment containing distFrom. With distances [0, 100, 250] and distFrom
            // 180, idx moves to 1 because 180 > 100 and stops because 180 <= 250.
            while (idx < polyline.count - 1 && distFrom > distances[idx + 1]) {
                idx++
            }

            val dist = distFrom - distances[idx]
            val total = distances[idx + 1] - distances[idx]
            // Continuing the example, dist = 80 and total = 150, so ratio is about 0.53 along
            // segment 1. A zero-length segment falls back to ratio 0, which avoids dividing by
            // zero.
            val ratio = if (total > 0) (dist / total.toDouble()) else 0.0
            val point = DoublePoint(polyline.points[idx].x.toDouble() + (polyline.points[idx + 1].x - polyline.points[idx].x) * ratio,
                polyline.points[idx].y.toDouble() + (polyline.points[idx + 1].y - polyline.points[idx].y) * ratio)

            val angle = GeoUtils.angle(polyline.points[idx], polyline.points[idx + 1])
            val created = RouteCandidate(idx, point, angle, 1, distFrom, 0, 0, 0, route.routeSource)
            created.evaluate(route)
            created
        } else {
            null
        }

        candidate!!.evaluate(route)
        gps.valid = true
        gps.pos = candidate.pos
        gps.angle = candidate.angle
        gps.speed = last!!.mappedGps.speed
        gps.altitude = 0
        gps.hdop = 0
        gps.vdop = 0
        gps.posTrust = true
        gps.angleTrust = true
        gps.speedTrust = true
        gps.isOrigin = true

        // The mapped fix is a copy of the synthetic fix, because the synthetic position is already
        // on the route.
        val mappedGps = KNGPSData(gps)
        val linkIndex = candidate.linkIndex
        route.updatePassedIndex(linkIndex)

        route.guidances?.size
        route.guidances?.let { guides ->
            var guideIdx = 1
            while (guideIdx < guides.size && linkIndex >= guides[guideIdx].link.startIndex) {
                guideIdx++
            }
        }

        val state = MatchState(KNMapMatchingSt.KNMapMatchingSt_Trusted, gps, mappedGps, candidate, null)
        // History is replaced by this single Trusted state, so later searchCandidates windows and
        // jump checks measure from this point rather than from older fixes.
        history.clear()
        history.add(state)
        return state
    }

    /**
     * Advances the last mapped position by speed_kph over the time since the last mapped fix, then
     * stores the result as the only Trusted history entry.
     */
    override fun simulateBySpeed(speed_kph: Int): MatchState {
        val gps = KNGPSData()
        val last = history.lastOrNull()
        val candidate = simulateCandidate(speed_kph, if (last != null) TimeUtils.secondsBetween(gps.timestamp, last.mappedGps.timestamp).toDouble() else 0.0)

        candidate.evaluate(route)
        gps.valid = true
        gps.pos = candidate.pos
        gps.angle = candidate.angle
        gps.speed = speed_kph
        gps.altitude = 0
        gps.hdop = 0
        gps.vdop = 0
        gps.posTrust = true
        gps.angleTrust = true
        gps.speedTrust = true
        gps.isOrigin = true

        val state = MatchState(KNMapMatchingSt.KNMapMatchingSt_Trusted, gps, KNGPSData(gps), candidate, null)
        history.clear()
        history.add(state)
        return state
    }

    /**
     * Dead-reckons a candidate along the polyline from the last mapped distance. rate is elapsed
     * seconds and speed_kph is km/h. Both the simulation methods and match() use it.
     */
    fun simulateCandidate(speed_kph: Int, rate: Double): RouteCandidate
    {
        val polyline = route.routeGeometry!!.polyline
        val distances = route.routeGeometry!!.distances
        val prev = history.lastOrNull()

        val idx: Int
        val point: DoublePoint
        val angle: Int
        val rd: Int
        val moved: Int
        // After an Init state, or with no history, there is no mapped position to advance from, so
        // the else branch starts at the first vertex.
        if (prev != null && prev.state != KNMapMatchingSt.KNMapMatchingSt_Init) {
            // km/h * seconds / 3.6 = metres travelled; fractions are carried over to the next step
            distanceRemainder += (rate * speed_kph) * 10 / 36
            // Sub-metre movement accumulates in distanceRemainder. For example, 0.5 s at 5 km/h
            // adds about 0.69 m, so the position stays put and the next step starts from 0.69.
            if (distanceRemainder >= 1.0) {
                moved = distanceRemainder.toInt()
                distanceRemainder -= moved

                // The new distance is clamped to the route's last cumulative distance so the walk
                // never runs past the final vertex. At 36 km/h for 2 s, moved is 20 m beyond the
                // previous mapped rd.
                rd = Math.min(prev.getMappedRd() + moved, distances[polyline.count - 1])
                var i2 = prev.getMappedIdx()

                // The search starts at the previous segment index rather than 0, which works
                // because rd only grows here.
                while (i2 < polyline.count - 1 && rd > distances[i2 + 1]) {
                    i2++
                }

                val dist = rd - distances[i2]
                val total = distances[i2 + 1] - distances[i2]
                val ratio = if (total > 0) (dist / total.toDouble()) else 0.0
                point = DoublePoint(polyline.points[i2].x.toDouble() + (polyline.points[i2 + 1].x - polyline.points[i2].x) * ratio,
                    polyline.points[i2].y.toDouble() + (polyline.points[i2 + 1].y - polyline.points[i2].y) * ratio)

                angle = GeoUtils.angle(polyline.points[i2], polyline.points[i2 + 1])
                idx = i2
            } else {
                // Too little movement reuses the previous mapped position, index and heading
                // unchanged, with moved reported as 0.
                rd = prev.getMappedRd()
                idx = prev.getMappedIdx()
                point = DoublePoint(prev.mappedGps.pos.x, prev.mappedGps.pos.y)
                angle = prev.mappedGps.angle
                moved = 0
            }
        } else {
            point = DoublePoint(polyline.points[0].x.toDouble(), polyline.points[0].y.toDouble())
            // The heading comes from the first segment, so the polyline needs at least two points.
            angle = GeoUtils.angle(polyline.points[0], polyline.points[1])
            idx = 0
            rd = 0
            moved = 0
        }

        // The moved metres go into the rdDelta slot, so a simulated candidate reports how far it
        // advanced.
        val candidate = RouteCandidate(idx, point, angle, 1, rd, 0, moved, 0, route.routeSource)
        candidate.evaluate(route)
        return candidate
    }

    /**
     * Decides whether a candidate should be rejected as off the route. It checks, in order: a
     * close and heading-consistent candidate, then the network matching context, then the
     * first-fix start-radius test, and otherwise a trend comparison between the GPS track and the
     * matched track.
     */
    fun isOffRoute(data: KNGPSData, candidate: RouteCandidate, context: MatchingContext?, isFirst: Boolean): Boolean {
        // Distance is measured from the last reliable candidate's position, or from the route
        // start when no reliable state exists yet.
        val distance = if (reliableState != null) {
            GeoUtils.distance(data.pos, reliableState!!.candidate!!.pos)
        } else {
            GeoUtils.distanceXY(
                data.pos.x,
                data.pos.y,
                route.routeGeometry!!.polyline.points[0].x,
                route.routeGeometry!!.polyline.points[0].y
            )
        }

        // Within 37 m of the route the candidate is kept if the fix is within 40 m of the
        // reference point or the heading differs by at most 160 degrees. For example, offDistance
        // 30, distance 100 and angleDiff 170 fails both and falls through.
        if (candidate.offDistance <= 37 && (distance <= 40.0 || candidate.angleDiff <= 160)) {
            return false
        } else if (context != null) {
            // An unmatched network context cannot contradict the route, and a context whose links
            // include this route link confirms it. Either way the candidate stays on route; any
            // other context result ends in true.
            if (!context.isMatched) {
                return false
            }
            if (context.containsLink(route.links!![candidate.routeLinkIndex].linkId)) {
                return false
            }
        } else if (!isFirst) {
            // adist is the largest offDistance for which the track trend comparison is still
            // tried.
            var adist = 40
            val distances = route.routeGeometry!!.distances
            val link = route.links!![candidate.routeLinkIndex]

            val prevLink = if (candidate.routeLinkIndex > 0) {
                route.links!![candidate.routeLinkIndex - 1]
            } else {
                null
            }

            val nextLink = if (candidate.routeLinkIndex < route.links!!.size - 1) {
                route.links!![candidate.routeLinkIndex + 1]
            } else {
                null
            }

            // The code treats link types 2 and 4 as tunnels. A link counts when it is one of them
            // or lies within 50 m after the end of, or before the start of, such a neighbouring
            // link.
            val isTunnel = if (link.type.toInt() != 2 && link.type.toInt() != 4) {
                if (prevLink != null && (prevLink.type.toInt() == 2 || prevLink.type.toInt() == 4) && candidate.rd - distances[prevLink.endIndex] < 50) {
                    true
                } else {
                    nextLink != null && (nextLink.type.toInt() == 2 || nextLink.type.toInt() == 4) && distances[nextLink.startIndex] - candidate.rd < 50
                }
            } else {
                true
            }

            val guide = route.guidances!![candidate.guideIndex]
            val prevGuide = if (candidate.guideIndex > 0) {
                route.guidances!![candidate.guideIndex - 1]
            } else {
                null
            }

            val flag = guide.guideInfo != null && guide.link == nextLink
            val flag1 = prevGuide?.guideInfo != null && prevGuide!!.link == link
            val flag2 = candidate.rd <= distances[link.startIndex] + 50 && candidate.rd >= distances[link.endIndex] - 50
            val angle: Int
            // Near tunnels, or when flag2 is false, the tolerance widens to 150 m and 45 degrees.
            // Otherwise it is 40 m and 30 degrees.
            if (!flag2 || isTunnel) {
                adist = 150
                angle = 45
            } else {
                angle = 30
            }

            if (candidate.offDistance < adist) {
                // The current fix and candidate are appended to the tracks to compute trend and
                // heading. They are then removed again so isOffRoute leaves the tracks as match()
                // maintains them.
                gpsTrack.add(data.pos)
                matchedTrack.add(candidate.pos)
                gpsTrack.calculateAngles()
                matchedTrack.calculateAngles()

                val trendGap = Math.abs(GeoUtils.angleDiff(gpsTrack.trendAngle, matchedTrack.trendAngle))
                val angleGap = Math.abs(GeoUtils.angleDiff(gpsTrack.angle, matchedTrack.angle))

                // the points above were only added for this comparison
                val gpsSize = gpsTrack.points.size
                if (gpsSize > 0) {
                    gpsTrack.points.removeAt(gpsSize - 1)
                }

                val matchedSize = matchedTrack.points.size
                if (matchedSize > 0) {
                    matchedTrack.points.removeAt(matchedSize - 1)
                }

                // Either the long-term trend or the short-term heading of the two tracks agreeing
                // within the tolerance is enough to stay on route.
                if (trendGap < angle || angleGap < angle) {
                    return false
                }
            }
        } else if (GeoUtils.intDistance(data.intPos, route.routeGeometry!!.polyline.points[0]) > route.startRadius + 40) {
            return true
        } else {
            return false
        }

        return true
    }

    /**
     * Matches one fix and returns the new state plus whether it differs from the previous one.
     * Flow: choose raw and mapped inputs, then (for valid fixes) search, rank and classify
     * candidates, or (for invalid fixes) confirm an initial match or simulate movement, then fall
     * back to the last candidate, update the shared link and record the state.
     */
    fun match(aGpsData: KNGPSData): Pair<MatchState, Boolean> {
        val context = KNSDK.sharedNetworkLinkManager()?.matchingContext()
        val last = history.lastOrNull()

        val gpsData: KNGPSData
        val mappedGpsData: KNGPSData
        if (context != null) {
            gpsData = KNGPSData(context.gpsData())
            // With a network context, the raw input comes from the context. The mapped input uses
            // the context's matched fix only when its result scores at least 994629.
            mappedGpsData = if (context.matchResult() != null && context.matchResult()!!.score() >= 994629) KNGPSData(context.matchedGpsData()) else KNGPSData(context.gpsData())
        } else {
            gpsData = KNGPSData(aGpsData)
            mappedGpsData = KNGPSData(aGpsData)
        }

        // st starts from the previous state, so branches that set nothing keep the previous
        // classification.
        var st = last?.state ?: KNMapMatchingSt.KNMapMatchingSt_Init
        // isFirst is true while the route has not yet been matched since the last reset.
        val isFirst = (last == null || last.state == KNMapMatchingSt.KNMapMatchingSt_Init)
        var candidate: RouteCandidate? = null
        var pendingCandidate: RouteCandidate? = null

        if (aGpsData.valid) {
            var simulDist = 0
            // A fix identical to the last one in position, angle and speed skips the search.
            // candidate then stays null and the fallback further down reuses the last candidate.
            if (last == null || !GeoUtils.isSamePos(gpsData.pos, last.gps.pos) || last.gps.angle != aGpsData.angle || last.gps.speed != aGpsData.speed) {
                // The search widens in steps: first 38 m; then 500 m if nothing is found or the
                // best score is below 986274; then, only while still initializing, startRadius
                // plus 38 capped at 2000 m when that exceeds 500.
                var candidates = searchCandidates(gpsData, 38)
                if (candidates == null || candidates.first().score < 986274) {
                    candidates = searchCandidates(gpsData, 500)
                    if (candidates == null) {
                        val lastState = history.lastOrNull()
                        if (lastState == null || lastState.state == KNMapMatchingSt.KNMapMatchingSt_Init) {
                            val range = route.startRadius + 38
                            if (range > 500) {
                                candidates = searchCandidates(gpsData, Math.min(range, 2000))
                            }
                        }
                    }
                }

                if (candidates != null) {
                    candidates.forEach { it.evaluate(route) }
                    // Evaluation runs before sorting because sortCandidates filters on score and
                    // compareCandidates on rdDelta and kind.
                    sortCandidates(candidates)

                    candidate = candidates.first()
                    candidate.evaluate(route)

                    val links = route.links!!
                    // Neighbour indices are clamped, so at either end of the route the neighbour
                    // is the link itself.
                    val prevLink = links[Math.max(candidate.routeLinkIndex - 1, 0)]
                    val nextLink = links[Math.min(candidate.routeLinkIndex + 1, links.size - 1)]

                    // A candidate is treated as skippable when it lies on an ambiguous link or
                    // within 200 m of one on either side.
                    val isSkipCand =
                        if (links[candidate.routeLinkIndex].isAmbiguous()) true
                        else if (prevLink.isAmbiguous() && candidate.rd < route.routeGeometry!!.distances[prevLink.endIndex] + 200) true
                        else nextLink.isAmbiguous() && candidate.rd > route.routeGeometry!!.distances[nextLink.startIndex] - 200

                    // The score alone decides Trusted (998074 and above) and Doubtful (994629 and
                    // above). Lower scores go through the ambiguity and off-route tests below.
                    if (candidate.score >= 998074) {
                        st = KNMapMatchingSt.KNMapMatchingSt_Trusted
                    } else if (candidate.score >= 994629) {
                        st = KNMapMatchingSt.KNMapMatchingSt_Doubtful
                    } else if (!isFirst && isSkipCand) {
                        st = KNMapMatchingSt.KNMapMatchingSt_UnMatched
                        candidate = null
                    } else if (gpsData.isOrigin) {
                        // For origin fixes, candidates are tried in ranked order and the first one
                        // that isOffRoute accepts wins. On the first fix an accepted candidate
                        // still only keeps the state at Init.
                        var accepted: RouteCandidate? = null
                        for (item in candidates) {
                            item.evaluate(route)
                            if (!isOffRoute(gpsData, item, context, isFirst)) {
                                accepted = item
                                break
                            }
                        }

                        if (accepted != null) {
                            if (isFirst) {
                                candidate = null
                                st = KNMapMatchingSt.KNMapMatchingSt_Init
                            } else {
                                candidate = accepted
                                st = KNMapMatchingSt.KNMapMatchingSt_Doubtful
                            }
                        } else {
                            candidate = null
                            st = KNMapMatchingSt.KNMapMatchingSt_OutOfRoute
                        }
                    } else {
                        candidate = null
                        st = if (isFirst) {
                            KNMapMatchingSt.KNMapMatchingSt_Init
                        } else {
                            KNMapMatchingSt.KNMapMatchingSt_Doubtful
                        }
                    }

                    // The tracks record only origin fixes that produced a candidate. isOffRoute's
                    // trend test depends on these tracks.
                    if (candidate != null && gpsData.isOrigin) {
                        gpsTrack.add(gpsData.pos)
                        matchedTrack.add(candidate.pos)
                        gpsTrack.updateAngles()
                        matchedTrack.updateAngles()
                    }
                } else {
                    val firstState = if (history.size > 0) history.first() else null
                    // Without any history the distance is treated as Int.MAX_VALUE, which always
                    // counts as more than 40 m.
                    val dist: Number = if (firstState != null) GeoUtils.distance(firstState.mappedGps.pos, gpsData.pos) else Int.MAX_VALUE
                    if (context != null) {
                        // With no candidate, an available context and a fix more than 40 m from
                        // the first history state declare the vehicle off route.
                        st = if (context.isAvailable() && dist.toInt() > 40) {
                            KNMapMatchingSt.KNMapMatchingSt_OutOfRoute
                        } else if (isFirst) {
                            KNMapMatchingSt.KNMapMatchingSt_Init
                        } else {
                            KNMapMatchingSt.KNMapMatchingSt_Doubtful
                        }
                    } else if (isFirst) {
                        st = KNMapMatchingSt.KNMapMatchingSt_Init
                        if (history.size > 0) {
                            val first = history.first()
                            val dist2 = GeoUtils.distance(gpsData.pos, first.gps.pos)
                            val timeDt = TimeUtils.secondsBetween(gpsData.timestamp, first.gps.timestamp)
                            // While initializing without a context, moving more than 100 m and
                            // more than 10 s away from the first recorded fix gives up on the
                            // start. History is cleared so the next fix starts over.
                            if (dist2 > 100.0 && timeDt > 10.0f) {
                                st = KNMapMatchingSt.KNMapMatchingSt_OutOfRoute
                                history.clear()
                            }
                        }
                    } else if (dist.toInt() > 40) {
                        st = KNMapMatchingSt.KNMapMatchingSt_OutOfRoute
                    } else {
                        st = KNMapMatchingSt.KNMapMatchingSt_Doubtful
                    }
                    candidate = null
                }
            }

            // Once matched, a candidate behind the previous mapped distance is dropped. Going back
            // 500 m or more on a Trusted score is OutOfRoute. Smaller regressions become Doubtful,
            // and simulDist keeps the size, so rdDelta -120 gives simulDist 120 for the arrival
            // check.
            if (candidate != null && !isFirst) {
                if (candidate.rdDelta < 0) {
                    if (candidate.rdDelta <= -500 && st == KNMapMatchingSt.KNMapMatchingSt_Trusted) {
                        st = KNMapMatchingSt.KNMapMatchingSt_OutOfRoute
                    } else {
                        st = KNMapMatchingSt.KNMapMatchingSt_Doubtful
                        simulDist = 0 - candidate.rdDelta
                    }
                    candidate = null
                } else {
                    // After a Trusted state the history holds that state first, so it is the
                    // anchor for a plausibility limit on forward jumps.
                    val trustedState = if (history.size > 0 && history.first().state == KNMapMatchingSt.KNMapMatchingSt_Trusted) history.first() else null
                    if (trustedState != null) {
                        val elapsed = TimeUtils.secondsBetween(gpsData.timestamp, trustedState.gps.timestamp)
                        // 0.28 is about 1/3.6, turning km/h times seconds into metres, with a
                        // floor of 200 km/h. At speed 60 and 10 s elapsed, the limit is 200 * 10 *
                        // 0.28 = 560 m.
                        val maxDist = Math.max(trustedState.gps.speed + 10, 200) * elapsed * 0.28
                        if (candidate.rd - trustedState.candidate!!.rd > maxDist) {
                            // a jump is only accepted after the pending candidates kept moving forward
                            var timestamp: Calendar = gpsData.timestamp
                            // The walk goes from the newest history entry back and stops at the
                            // first entry without a pending candidate.
                            var index = history.size - 1
                            var count = 0
                            var sum = 0
                            var confirmed = false
                            while (-1 < index) {
                                val state = history[index]
                                val pending = state.pendingCandidate ?: break
                                val elapsed2 = TimeUtils.secondsBetween(timestamp, trustedState.gps.timestamp)
                                val limit = Math.max(state.gps.speed + 10, 200) * elapsed2 * 0.28
                                val progress = candidate.rd - pending.rd
                                // Each pending candidate must lie behind the new one by less than
                                // the time-scaled limit. Any regression or oversized gap breaks
                                // the chain.
                                if (progress < 0 || progress >= limit) {
                                    break
                                }
                                count++
                                sum += progress
                                // Five consistent pending steps totalling at least 50 m confirm
                                // the jump, and the candidate is kept as is.
                                if (count >= 5 && sum >= 50) {
                                    confirmed = true
                                    break
                                }
                                timestamp = state.gps.timestamp
                                index--
                            }
                            // An unconfirmed jump is stored as this state's pending candidate, so
                            // it can help confirm a later jump.
                            if (!confirmed) {
                                st = KNMapMatchingSt.KNMapMatchingSt_Doubtful
                                pendingCandidate = candidate
                                candidate = null
                            }
                        }
                    }
                }
            }

            if (candidate != null) {
                mappedGpsData.pos = candidate.pos
                // The mapped heading takes the route heading only when isCandidateValid accepts it
                // near a vertex. Otherwise it keeps the input heading.
                mappedGpsData.angle = if (isCandidateValid(this, candidate)) candidate.angle else mappedGpsData.angle
            }

            if (candidate != null) {
                // Arrival needs both the last 20 m of the route and the last guidance entry. A
                // backward step can still arrive if the previous distance plus simulDist passes
                // that mark. An off-route fix within 20 m of the final guide point also counts as
                // arrived.
                if (candidate.rd > route.totalDist - 20) {
                    if (candidate.guideIndex == route.guidances!!.size - 1) {
                        st = KNMapMatchingSt.KNMapMatchingSt_Arrived
                    }
                }
            } else if (simulDist > 0 && last?.candidate != null) {
                if (last!!.candidate!!.rd + simulDist > route.totalDist - 20) {
                    st = KNMapMatchingSt.KNMapMatchingSt_Arrived
                }
            } else if (st == KNMapMatchingSt.KNMapMatchingSt_OutOfRoute) {
                if (GeoUtils.intDistance(gpsData.intPos, route.guidePoint(route.guidances!!.last())) < 20.0) {
                    st = KNMapMatchingSt.KNMapMatchingSt_Arrived
                }
            }
            // A usable fix resets the simulation counter, so up to two non-tunnel simulations are
            // allowed again after the next signal loss.
            nonTunnelSimulCnt = 0
        } else {
            if (last == null || !GeoUtils.isSamePos(gpsData.pos, last.gps.pos) || last.gps.angle != aGpsData.angle || last.gps.speed != aGpsData.speed) {
                // With an invalid fix, a match is only tried while initializing. Matched states
                // fall through to simulation below.
                if (st == KNMapMatchingSt.KNMapMatchingSt_Init) {
                    var candidates = searchCandidates(gpsData, 38)
                    if (candidates == null || candidates.first().score < 986274) {
                        candidates = searchCandidates(gpsData, 500)
                        if (candidates == null) {
                            val lastState = history.lastOrNull()
                            if (lastState == null || lastState.state == KNMapMatchingSt.KNMapMatchingSt_Init) {
                                val range = route.startRadius + 38
                                if (range > 500) {
                                    candidates = searchCandidates(gpsData, Math.min(range, 2000))
                                }
                            }
                        }
                    }

                    if (candidates != null) {
                        sortCandidates(candidates)
                        candidate = candidates.first()
                        candidate.evaluate(route)
                        // A high-scoring initial match from an invalid fix must pass the same
                        // pending-chain check as a forward jump. If confirmed it becomes Doubtful,
                        // never Trusted. Otherwise it is parked as pending and the state stays
                        // Init.
                        if (candidate.score >= 998074) {
                            var timestamp: Calendar = gpsData.timestamp
                            var index = history.size - 1
                            var count = 0
                            var sum = 0
                            var confirmed = false
                            while (-1 < index) {
                                val state = history[index]
                                val pending = state.pendingCandidate ?: break
                                val elapsed = TimeUtils.secondsBetween(timestamp, state.gps.timestamp)
                                val limit = Math.max(state.gps.speed + 10, 200) * elapsed * 0.28
                                val progress = candidate.rd - pending.rd
                                if (progress < 0 || progress >= limit) {
                                    break
                                }
                                count++
                                sum += progress
                                if (count >= 5 && sum >= 50) {
                                    confirmed = true
                                    break
                                }
                                timestamp = state.gps.timestamp
                                index--
                            }
                            if (confirmed) {
                                st = KNMapMatchingSt.KNMapMatchingSt_Doubtful
                            } else {
                                st = KNMapMatchingSt.KNMapMatchingSt_Init
                                pendingCandidate = candidate
                                candidate = null
                            }
                        } else {
                            // A lower score is accepted as Doubtful only when an available context
                            // includes the candidate's route link.
                            if (context != null && context.isAvailable()) {
                                if (context.containsLink(route.links!![candidate.routeLinkIndex].linkId)) {
                                    st = KNMapMatchingSt.KNMapMatchingSt_Doubtful
                                } else {
                                    st = KNMapMatchingSt.KNMapMatchingSt_Init
                                    candidate = null
                                }
                            } else {
                                st = KNMapMatchingSt.KNMapMatchingSt_Init
                                candidate = null
                            }
                        }
                    }
                }
            }

            if (candidate != null) {
                mappedGpsData.pos = candidate.pos
                mappedGpsData.angle = if (isCandidateValid(this, candidate)) candidate.angle else mappedGpsData.angle
                nonTunnelSimulCnt = 0
            } else {
                // Simulation happens only when the previous state was matched or simulated. st is
                // still the previous state here because this branch assigns nothing before it.
                when (st) {
                    KNMapMatchingSt.KNMapMatchingSt_Trusted,
                    KNMapMatchingSt.KNMapMatchingSt_Doubtful,
                    KNMapMatchingSt.KNMapMatchingSt_Simulated -> {
                        if (last != null) {
                            val distances = route.routeGeometry!!.distances
                            val link = route.links!![last.getMappedLinkIdx()]
                            val prevLink = if (last.getMappedLinkIdx() > 0) {
                                route.links!![last.getMappedLinkIdx() - 1]
                            } else {
                                null
                            }
                            val nextLink = if (last.getMappedLinkIdx() < route.links!!.size - 1) {
                                route.links!![last.getMappedLinkIdx() + 1]
                            } else {
                                null
                            }

                            // Tunnel proximity is judged from the last mapped link and distance,
                            // using the same 50 m rule as isOffRoute.
                            val inTunnel = link.type.toInt() == 2 || link.type.toInt() == 4 ||
                                    (prevLink != null && (prevLink.type.toInt() == 2 || prevLink.type.toInt() == 4) && last.getMappedRd() - distances[prevLink.endIndex] < 50) ||
                                    (nextLink != null && (nextLink.type.toInt() == 2 || nextLink.type.toInt() == 4) && distances[nextLink.startIndex] - last.getMappedRd() < 50)

                            if (inTunnel) {
                                // In tunnels the speed is 80% of the last mapped speed, but at
                                // least the link speed and 5. For example, last 50 gives 40,
                                // raised to 60 on a link with speed 60.
                                val slowedSpeed = last.mappedGps.speed * 80 / 100
                                val simulSpeed = Math.max(Math.max(slowedSpeed, route.links!![last.getMappedLinkIdx()].speed), 5)
                                val timeInterval = TimeUtils.secondsBetween(gpsData.timestamp, last.mappedGps.timestamp).toDouble()
                                candidate = simulateCandidate(simulSpeed, timeInterval)
                                // Setting the counter to 2 uses up the non-tunnel allowance, so
                                // after leaving a tunnel no further simulation happens until a
                                // valid fix resets it.
                                nonTunnelSimulCnt = 2
                                KNLog("===> \uc2dc\ubbac\ub808\uc774\uc158 \ub9e4\uce6d(\ud130\ub110) : simulSpeed("
                                        + simulSpeed + "), timeInterval(" + timeInterval + ")")
                            } else if (nonTunnelSimulCnt < 2) {
                                // Outside tunnels at most two consecutive simulated steps are made
                                // at 80% of the last mapped speed.
                                val simulSpeed = last.mappedGps.speed * 80 / 100
                                val timeInterval = TimeUtils.secondsBetween(gpsData.timestamp, last.mappedGps.timestamp).toDouble()
                                candidate = simulateCandidate(simulSpeed, timeInterval)
                                nonTunnelSimulCnt = nonTunnelSimulCnt + 1
                                KNLog("===> \uc2dc\ubbac\ub808\uc774\uc158 \ub9e4\uce6d(\ud130\ub110\uc544\ub2d8) : simulSpeed("
                                        + simulSpeed + "), timeInterval(" + timeInterval + "), nonTunnelSimulCnt(" + nonTunnelSimulCnt + ")")
                            }

                            // The state becomes Simulated even when no candidate was simulated.
                            // The fallback below then reuses the last candidate.
                            st = KNMapMatchingSt.KNMapMatchingSt_Simulated
                            if (candidate != null) {
                                mappedGpsData.pos = candidate.pos
                                mappedGpsData.angle = candidate.angle
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }

        // Without a new candidate the previous one is carried forward. Ordinary states also freeze
        // the mapped position and heading at the last mapped values. UnMatched, OutOfRoute and
        // Arrived keep the candidate but leave the mapped fix at the input position.
        if (candidate == null && last != null && last.candidate != null) {
            candidate = last.candidate
            when (st) {
                KNMapMatchingSt.KNMapMatchingSt_UnMatched,
                KNMapMatchingSt.KNMapMatchingSt_OutOfRoute,
                KNMapMatchingSt.KNMapMatchingSt_Arrived -> {
                }
                else -> {
                    mappedGpsData.pos = last.mappedGps.pos
                    mappedGpsData.angle = last.mappedGps.angle
                }
            }
        }

        // The shared link is only replaced when a context result scores at least 1000001, names
        // the same link as the candidate, and differs from the current link.
        if (context?.matchResult() != null && candidate != null && context.matchResult()!!.score() >= 1000001) {
            val linkId = context.matchResult()!!.link().linkId()
            if (linkId == route.links!![candidate.routeLinkIndex].linkId) {
                val link = currentLink
                if (!(link != null && context.matchResult()!!.link().linkId() == link.linkId)) {
                    // Locking on the shared store keeps the link and its point consistent for
                    // other matchers that read them.
                    synchronized(MatchedLinkStore) {
                        currentLink = route.links!![candidate.routeLinkIndex]
                        currentLinkPoint = route.linkPoint(currentLink!!)
                        MatchedLinkStore.link = currentLink
                        MatchedLinkStore.point = currentLinkPoint!!
                    }
                }
            }
        }

        val state = MatchState(st, gpsData, mappedGpsData, candidate, pendingCandidate)
        // Only Trusted-level scores become the reliable state that isOffRoute measures distances
        // from.
        if (state.candidate != null && state.candidate!!.score >= 998074) {
            updateReliableState(state)
        }
        // Clearing before the add makes this state the first entry, which searchCandidates and the
        // jump checks use as their anchor.
        if (state.state == KNMapMatchingSt.KNMapMatchingSt_Trusted || state.state == KNMapMatchingSt.KNMapMatchingSt_Arrived) {
            history.clear()
        }
        history.add(state)
        // changed is true for the first state and whenever isSameMatch reports a difference from
        // the previous state.
        val changed = last == null || !state.isSameMatch(last)
        return Pair(state, changed)
    }

    /**
     * Projects the fix onto every polyline segment of the route links in range and keeps one
     * candidate per link. It returns the candidates sorted by descending score, or null when none
     * lies within range.
     */
    fun searchCandidates(data: KNGPSData, range: Int): ArrayList<RouteCandidate>? {
        var linkIdx = 0
        val mbr = MBR(IntPoint(), IntPoint())
        val rangeD = range.toDouble()
        // The bounding box is a square of side 2 * range around the fix. It prefilters segments
        // before the exact projection distance is checked.
        mbr.min.x = (data.pos.x - rangeD).toInt()
        mbr.min.y = (data.pos.y - rangeD).toInt()
        mbr.max.x = (data.pos.x + rangeD).toInt()
        mbr.max.y = (data.pos.y + rangeD).toInt()
        val segment = Segment(IntPoint(), IntPoint())
        val segmentMbr = MBR(IntPoint(), IntPoint())
        val projector = SegmentProjector()
        val polyline = route.routeGeometry!!.polyline
        val distances = route.routeGeometry!!.distances

        // Only a Trusted first history entry limits the search window. Otherwise every link is
        // searched.
        var firstTrusted = history.firstOrNull()
        if (firstTrusted != null && firstTrusted.state != KNMapMatchingSt.KNMapMatchingSt_Trusted) {
            firstTrusted = null
        }
        val last = history.lastOrNull()

        val endIdx: Int
        if (firstTrusted != null) {
            // search only the links reachable since the trusted match
            val elapsed = TimeUtils.secondsBetween(data.timestamp, firstTrusted.gps.timestamp) + 1.0
            // The window runs from 37 m behind the trusted distance to 1000 m plus the time-scaled
            // limit ahead. At rd 5000, speed 50 and 4 s elapsed (5 after the +1), that is 4963 to
            // 200 * 5 * 0.28 + 6000 = 6280.
            val minRd = firstTrusted.getMappedRd() - 37
            val baseRd = firstTrusted.getMappedRd() + 1000
            val maxRd = Math.max(firstTrusted.gps.speed + 10, 200) * elapsed * 0.28 + baseRd
            linkIdx = firstTrusted.getMappedLinkIdx()
            // Walks back to the first link starting before minRd, or to link 0. The window
            // therefore always includes the link containing minRd.
            while (linkIdx > 0) {
                if (distances[route.links!![linkIdx].startIndex] < minRd) {
                    break
                }
                linkIdx--
            }
            var end = linkIdx
            // endIdx is exclusive: it is the first link starting at or beyond maxRd.
            while (end < route.links!!.size) {
                if (distances[route.links!![end].startIndex] >= maxRd) {
                    break
                }
                end++
            }
            endIdx = end
        } else {
            endIdx = route.links!!.size
        }

        var result: ArrayList<RouteCandidate>? = null
        while (linkIdx < endIdx) {
            val link = route.links!![linkIdx]
            var v = link.startIndex
            val w = link.endIndex
            var sideCandidate: RouteCandidate? = null
            var bestCandidate: RouteCandidate? = null
            while (v < w) {
                segment.start.x = polyline.points[v].x
                segment.start.y = polyline.points[v].y
                val next = v + 1
                segment.end.x = polyline.points[next].x
                segment.end.y = polyline.points[next].y
                segmentMbr.set(segment.start.x, segment.start.y, segment.end.x, segment.end.y)
                // The cheap box test prefilters segments. The projection distance is then compared
                // against range itself.
                if (GeoUtils.intersects(mbr, segmentMbr)) {
                    projector.project(data.pos, segment)
                    if (projector.distance <= rangeD) {
                        val radian: Float
                        // Within 25 m of a segment end, the heading uses a chord to the
                        // neighbouring vertex to smooth corners. At vertex 0 that is the vertex
                        // two ahead, which is why more than two points are required.
                        if (projector.edgeDistance < 25.0 && polyline.count > 2) {
                            if (v == 0) {
                                radian = atan2((polyline.points[v + 2].x - segment.start.x).toFloat(),
                                    (polyline.points[v + 2].y - segment.start.y).toFloat())
                            } else {
                                radian = atan2((segment.end.x - polyline.points[v - 1].x).toFloat(),
                                    (segment.end.y - polyline.points[v - 1].y).toFloat())
                            }
                        } else {
                            // atan2 receives dx first, so the angle is measured from the y axis
                            // before radianToAngle converts it.
                            radian = atan2((segment.end.x - segment.start.x).toFloat(),
                                (segment.end.y - segment.start.y).toFloat())
                        }
                        val angle = GeoUtils.radianToAngle(radian)
                        // The route distance is the cumulative distance at the segment start plus
                        // the distance from that vertex to the projected point.
                        val rd = GeoUtils.distanceXY(polyline.points[v].x, polyline.points[v].y,
                            projector.point.x, projector.point.y) + distances[v]
                        // A negative fix heading means no heading, and angleDiff becomes -1.
                        val angleDiff = if (data.angle >= 0) Math.abs(GeoUtils.angleDiff(data.angle, angle)) else -1
                        // Only the distance beyond one and a half link widths counts as outside. A
                        // link of width 10 and a projection distance of 22 gives 7.
                        val outside = Math.max(0.0, projector.distance - link.width * 3 / 2)
                        // rdDelta is relative to the last mapped distance, or the absolute
                        // distance while the last state was Init.
                        val rdDelta = if (last != null && last.state != KNMapMatchingSt.KNMapMatchingSt_Init) rd - last.getMappedRd() else rd
                        val created = RouteCandidate(v, projector.point, angle, projector.kind, rd.toInt(), angleDiff,
                            rdDelta.toInt(), outside.toInt(), route.routeSource)
                        if (bestCandidate == null || created.score > bestCandidate.score) {
                            bestCandidate = created
                        }
                        // sideCandidate tracks the best projection of kind 1 on this link, in
                        // parallel with the overall best.
                        if (created.kind == 1 && (sideCandidate == null || sideCandidate.score < created.score)) {
                            sideCandidate = created
                        }
                    }
                }
                v = next
            }
            if (bestCandidate != null) {
                if (result == null) {
                    result = ArrayList()
                }
                if (sideCandidate != null && sideCandidate != bestCandidate) {
                    val bestScore = bestCandidate.score
                    // A kind-1 projection replaces the link's best when within half the best's
                    // shortfall from 1000000. With best 990000 the bar is 985000, so 986000 wins.
                    if (sideCandidate.score > bestScore - (1000000 - bestScore) * 0.5) {
                        bestCandidate = sideCandidate
                    }
                }
                result.add(bestCandidate)
            }
            linkIdx++
        }
        if (result != null && result.size > 1) {
            result.sortWith(compareByDescending { it.score })
        }
        return result
    }

    /**
     * Drops candidates too far below the top score and then reorders by compareCandidates. The
     * list must be non-empty and already sorted by descending score.
     */
    fun sortCandidates(list: ArrayList<RouteCandidate>) {
        val topScore = list.first().score
        // With top score 990000, the threshold is 990000 - 10000 * 0.5 = 985000.
        val threshold = topScore - (1000000 - topScore) * 0.5
        list.retainAll { it.score >= threshold }
        // The sort is stable, so candidates compareCandidates treats as equal keep their
        // descending score order.
        list.sortWith(Comparator { lhs, rhs -> compareCandidates(lhs, rhs) })
    }

    companion object
    {
        // Decides whether a candidate's segment heading can be trusted for the mapped fix. Here
        // linkIndex indexes polyline vertices, so distances and points are read at linkIndex and
        // its neighbours.
        @JvmStatic
        fun isCandidateValid(matcher: RouteMapMatcher, candidate: RouteCandidate): Boolean {
            val geometry = matcher.route.routeGeometry!!
            val remain: Int
            if (candidate.linkIndex < geometry.polyline.count - 1) { // 링크위치가 마지막 부분에서 한칸전까지이면 다음에서 현재링크위치와의 거리를 구함 m 단위
                remain = geometry.distances[candidate.linkIndex + 1] - candidate.rd
            } else {
                remain = geometry.distances[candidate.linkIndex]
            }

            val offset = candidate.rd - geometry.distances[candidate.linkIndex] // 링크 시작으로 부터의 offset
            // Continuing the code's own example, a next vertex at 300 and rd 285 give a remainder
            // of 15 m. That is under 20, so the heading must agree with the following segment.
            if (remain < 20 && candidate.linkIndex < geometry.polyline.count - 2) { // 20m 이내
                val nextAngle = GeoUtils.angle(geometry.polyline.points[candidate.linkIndex + 1], geometry.polyline.points[candidate.linkIndex + 2])
                // angle of the next segment differs by more than 60 degrees: not usable
                return Math.abs(GeoUtils.angleDiff(candidate.angle, nextAngle)) <= 60
            }
            // From 20 m past the vertex, or on the first two segments, the heading is accepted.
            // Otherwise it must be within 60 degrees of the previous segment.
            if (offset >= 20 || candidate.linkIndex <= 1) {
                return true
            }
            val prevAngle = GeoUtils.angle(geometry.polyline.points[candidate.linkIndex - 1], geometry.polyline.points[candidate.linkIndex])
            return Math.abs(GeoUtils.angleDiff(candidate.angle, prevAngle)) <= 60
        }

        // Orders candidates by two flags: rdDelta within 100 m and kind 1. Near and kind 1 ranks
        // first, then near only, then kind 1 only, then neither. A negative result puts k1 ahead.
        @JvmStatic
        fun compareCandidates(k1: RouteCandidate, k2: RouteCandidate): Int
        {
            var i1 = 0
            var i2 = 0
            var i3 = 0
            var i4 = 0
            if(Math.abs(k1.rdDelta) < 100)
                i1 = 1
            if(Math.abs(k2.rdDelta) < 100)
                i2 = 1
            if(k1.kind == 1)
                i3 =1
            if(k2.kind == 1)
                i4 =1
            // For example, if k1 is near and kind 1 while k2 is only near, -1 is returned and k1
            // sorts first.
            if(i1 != 0 && i3 != 0) {
                if(i2 != 0 && i4 != 0) {
                    return 0
                } else {
                    return -1
                }
            }
            else if(i1 != 0 && i3 == 0) {
                if(i2 != 0 && i4 != 0) {
                    return 1
                }
                if(i2 != 0 && i4 == 0) {
                    return 0
                }

                return -1
            }
            else if(i1 == 0 && i3 !=0 ) {
                if(i2 !=0)
                    return 1
                else if(i4 != 0)
                    return 0
                else
                    return -1
            }
            else if(i2 != 0 || i4 != 0)
                return 1

            return 0
        }
    }

}
