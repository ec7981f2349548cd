/*
 * Parses a traffic-signal response for one route and matches each signal to the links of the
 * manager's current route. Each matched signal gets its link index, polyline index, distance from
 * the route start and position. The full list then replaces the manager's signalList. Any count or
 * length that fails a bounds check abandons the whole parse, so the previous list stays in place.
 * The manager's route must still be the one the request was made for, or the response is dropped.
 */
package com.brisavik.knsdk.guidance.kncitsmanager

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.common.category.toBoolean
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.guidance.kncitsmanager.objects.KNCitsData
import com.brisavik.knsdk.guidance.kncitsmanager.objects.KNCitsData_TrafSignal
import com.brisavik.knsdk.packet.Packet
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute

internal class TrafSignalParser(val route: KNRoute?, val manager: KNCitsManager, val response: Packet?) : () -> Unit {
    override fun invoke() {
        // check current route
        val route = this.route
        // The route captured when this task was built is compared with the manager's current
        // route, so a response for a replaced route is discarded.
        if (route != this.manager.route) return

        // parse response
        val bytes = response?.bytes!!
        val s = ByteReader(bytes)
        // A flag byte, a length-prefixed string and four more bytes form a header that is read
        // only to advance the reader.
        s.readByte().toBoolean()
        s.readString(s.readByte())
        s.skip(4)
        val nSignals = s.readInt()
        // Zero or a negative count returns before signalList is touched, so an empty response
        // keeps the old list.
        if (nSignals <= 0) return
        val signals = ArrayList<KNCitsData>()

        // parse traffic signals
        for (i in 0 until nSignals) {
            val nIds = s.readInt()
            // Each road id takes 8 bytes, so a count larger than bytes.size / 8 cannot fit in the
            // packet and the whole parse is abandoned.
            if (nIds < 0 || nIds > bytes.size / 8) return
            val roadIds = LongArray(nIds) { s.readLong() }

            val nat = s.readInt()
            val timeLen = s.readInt()
            if (timeLen < 0 || timeLen > bytes.size) return
            val time = s.readString(timeLen)

            val nsi = s.readInt()
            val id = s.readString(s.readByte())

            val x = s.readInt()
            val y = s.readInt()

            val pos = IntPoint(x, y)

            val currentRoute = this.manager.route
            // nIds must be positive because roadIds[0] is read below; a signal with no road ids is
            // parsed but never added.
            if (currentRoute != null && nIds > 0) {
                val geom = currentRoute.routeGeometry
                val links = currentRoute.links!!

                // match traffic signals with road in link
                val nLink = links.size
                // The scan does not stop after a match, so a road-id sequence that occurs at
                // several places on the route adds one signal entry for each place.
                for (l in 0 until nLink) {
                    // check current first link is matched
                    if (links.get(l).id != roadIds[0]) continue

                    // check all remain links are matched
                    var matched = true

                    for (j in 1 until nIds) {
                        // Ids that would fall past the last link are skipped rather than failing
                        // the match; the check at linkIdx then rejects such a partial tail.
                        if (l + j >= nLink) continue
                        if (links.get(l + j).id != roadIds[j]) {
                            matched = false
                            break
                        }
                    }

                    if (matched) {
                        // matched last linkIdx
                        val linkIdx = l + (nIds - 1)
                        if (linkIdx >= nLink) continue

                        // found matched point
                        val link = links.get(linkIdx)
                        val match = GeoUtils.matchPointToGeometry(pos, geom!!.polyline, link.startPolyIdx, link.endPolyIdx)

                        val polyIdx = match.polyIdx
                        // Distance is the cumulative offset of the polyline point plus the
                        // straight distance to the matched point; an offset of 1200 plus 35 gives
                        // 1235, truncated by toInt.
                        val distFromStart = geom.distances[polyIdx] + GeoUtils.distance(
                            geom.polyline.points[polyIdx].x,geom.polyline.points[polyIdx].y,match.point.x,match.point.y
                        )

                        // add traffic signal
                        val signal = KNCitsData_TrafSignal(nat, time, nsi, id)
                        signal.linkIdx = linkIdx
                        signal.polyIdx = polyIdx
                        signal.distFromS = distFromStart.toInt()
                        signal.pos = pos
                        signals.add(signal)
                    }
                }
            }
        }

        // store result
        this.manager.signalList = signals
    }
}
