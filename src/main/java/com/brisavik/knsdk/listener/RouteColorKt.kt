/*
 * Builds the vertex and color buffers that draw routes and serves them through a coroutine actor.
 * `prepareRoutesAsync` turns each route's points into vertex arrays of four floats per vertex (x,
 * y and a normal) right away. It then starts an IO coroutine that fills matching fill and border
 * color arrays, one pair per level range. Indoor routes are split per parking lot and floor
 * through `buildRouteSegments`. `buildArrowVertices` and `buildRouteColorBuffers` later rewrite
 * the six spare vertices at the end of the first route's buffer, along with their colors.
 * `createRouteActor` runs requests one at a time, most of them under `routeMutex`. All results
 * live in the renderer's `routeController`, which `clearRouteState` empties before each rebuild.
 */
package com.brisavik.knsdk.listener

import android.util.SparseArray
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.ColorType
import com.brisavik.knsdk.common.util.DrawLineType
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.NearestPointFinder
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteLink
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val unusedDateFormat: SimpleDateFormat = SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS", Locale.getDefault())
/**
 * Serializes every read and write of the `routeController` buffers done by the actor below;
 * `Mutex.withLock` is not reentrant, so code already holding it must not lock it again.
 */
private val routeMutex: Mutex = Mutex()

/**
 * Exposes the same mutex, so code outside the actor can lock against route rebuilds.
 */
fun getRouteMutex(): Mutex = routeMutex

/**
 * Rewrites the last 24 floats (six vertices) of the first outdoor vertex buffer as a quad. The
 * quad runs from the current position on the route to the next route point. It also copies the
 * color of the current segment into the last six color slots of every fill and border buffer.
 * Works only on entry 0 of each `routeController` list, so it needs `prepareRoutesAsync` to have
 * filled them first.
 */
fun buildArrowVertices(asRenderer: MapRenderer) {
    val firstIdx = asRenderer.routeController.startIndex(false)
    // A negative index means there is no current position on the route, so the buffers are left
    // untouched.
    if (firstIdx < 0) return
    val theme = asRenderer.routeController.theme(false)
    val controller = asRenderer.routeController
    val routeList = controller.routeList
    val vertexList = controller.vertexList
    val indexedVertices = controller.indexedVertices
    val borderVertices = controller.borderVertexMap
    val segmentMap = controller.subIndoorMap
    // The old color-range map is cleared before the empty checks, so an early return still leaves
    // it empty rather than stale.
    segmentMap.clear()
    // The fill and border lists are filled by the coroutine in `prepareRoutesAsync`, so they can
    // still be empty for a short time after the route and vertex lists are set; this check covers
    // that gap.
    if (routeList.isEmpty() || vertexList.isEmpty() || indexedVertices.isEmpty() || borderVertices.isEmpty()) return
    val firstRoute = routeList[0]
    val firstVertices = vertexList[0]
    val firstIndexed = indexedVertices[0]
    val firstBorder = borderVertices[0]
    // A missing geometry gives a count of 0, which makes both point lookups below null and ends
    // the method before any write.
    val pointCount = firstRoute.routeGeometry?.geometry?.points?.size ?: 0
    val allPairs = arrayListOf<ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>>()
    // `nextPoint` exists only when `firstIdx` is not the last point; the catch falls back to the
    // last point if the list changes between the size read and the `get`.
    val nextPoint: IntPoint? = if (firstIdx + 1 < pointCount) {
        try {
            firstRoute.routeGeometry?.geometry?.points?.get(firstIdx + 1)
        } catch (e: Exception) {
            firstRoute.routeGeometry?.geometry?.points?.lastOrNull()
        }
    } else {
        null
    }
    // `firstIdx` is already known to be non-negative, so this range test only guards the upper
    // bound.
    val currentPoint: IntPoint? = if (firstIdx in 0 until pointCount) {
        try {
            firstRoute.routeGeometry?.geometry?.points?.get(firstIdx)
        } catch (e: Exception) {
            firstRoute.routeGeometry?.geometry?.points?.lastOrNull()
        }
    } else {
        null
    }
    var anchorPoint = asRenderer.routeController.anchor(false)
    if (currentPoint != null && nextPoint != null) {
        // Snap the anchor onto the segment between the current and the next route point
        val transformer = NearestPointFinder()
        transformer.update(anchorPoint.x, anchorPoint.y, currentPoint.x, currentPoint.y, nextPoint.x, nextPoint.y)
        anchorPoint = FloatPoint(transformer.nearest.x.toFloat(), transformer.nearest.y.toFloat())
    }
    // Vertex buffers hold 24 floats for the first segment and 48 for each later one, in an array
    // of `length*48` floats. That leaves exactly 24 spare floats at the end. Example: 3 segments
    // give 144 floats; geometry fills 24+48+48 = 120, so the quad starts at offset 120.
    val offset = firstVertices.size - 24
    // Placeholder gray; it is overwritten by the copy from the buffer before it is used.
    val rgb = floatArrayOf(0.4666f, 0.4666f, 0.4666f)
    // With no next point the center and the quad keep their previous values.
    if (nextPoint == null) {
        return
    }
    var nVarX = nextPoint.x - anchorPoint.x
    var nVarY = nextPoint.y - anchorPoint.y
    var isFirstNode = false
    // When the projected anchor lands exactly on the next point, the direction would be a zero
    // vector. At the route's first point, the direction of the first segment is used instead and
    // the quad starts at the current point. For any other index the zero vector stays, and the
    // divisions below produce NaN.
    if (nVarX == 0.0f && nVarY == 0.0f && firstIdx == 0 && currentPoint != null) {
        nVarX = (nextPoint.x - currentPoint.x).toFloat()
        nVarY = (nextPoint.y - currentPoint.y).toFloat()
        isFirstNode = true
    }
    // The `!!` is covered by the `currentPoint != null` test that set `isFirstNode`.
    val targetX = if (isFirstNode) currentPoint!!.x.toFloat() else anchorPoint.x
    val targetY = if (isFirstNode) currentPoint!!.y.toFloat() else anchorPoint.y
    // `mainCenter` is the start point of the quad; `clearRouteState` resets it to (0, 0).
    asRenderer.routeController.mainCenter = FloatPoint(targetX, targetY)
    // Unit direction from the start point to the next point; (`nn2`, `nN1N2`) is its left normal
    // (-y, x) and (`n2`, `nnn1`) the opposite one. Example: a direction of (3, 4) has length 5, so
    // the unit vector is (0.6, 0.8) and the normals are (-0.8, 0.6) and (0.8, -0.6).
    val length = sqrt(nVarY * nVarY + nVarX * nVarX)
    val nN1N2 = nVarX / length
    val n2 = nVarY / length
    val nn2 = -n2
    val nnn1 = -nN1N2
    // Two triangles, (next, target, target) and (next, target, next), each vertex pushed to one
    // side by its normal. This is the same quad layout that `prepareRoutesAsync` writes for a
    // route's first segment.
    var i6 = offset
    firstVertices[i6++] = nextPoint.x.toFloat()
    firstVertices[i6++] = nextPoint.y.toFloat()
    firstVertices[i6++] = nn2
    firstVertices[i6++] = nN1N2
    firstVertices[i6++] = targetX
    firstVertices[i6++] = targetY
    firstVertices[i6++] = nn2
    firstVertices[i6++] = nN1N2
    firstVertices[i6++] = targetX
    firstVertices[i6++] = targetY
    firstVertices[i6++] = n2
    firstVertices[i6++] = nnn1
    firstVertices[i6++] = nextPoint.x.toFloat()
    firstVertices[i6++] = nextPoint.y.toFloat()
    firstVertices[i6++] = nn2
    firstVertices[i6++] = nN1N2
    firstVertices[i6++] = targetX
    firstVertices[i6++] = targetY
    firstVertices[i6++] = n2
    firstVertices[i6++] = nnn1
    firstVertices[i6++] = nextPoint.x.toFloat()
    firstVertices[i6++] = nextPoint.y.toFloat()
    firstVertices[i6++] = n2
    firstVertices[i6] = nnn1
    // One map is shared by all fill buffers, so ranges from every level-range buffer end up in the
    // same lists, keyed by color type.
    val segmentMapSub = ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>()
    if (firstIndexed != null) {
        for (next in firstIndexed) {
            // Samples one vertex color inside segment `firstIdx`. Segment 0 colors start at 0, and
            // segment k≥1 colors start at 36k-18. Example: `firstIdx` 2 gives offset 72, which
            // lies inside segment 2's block of 54 to 90.
            val q1 = firstIdx * 12 * 3
            val q2 = q1 + 3
            try {
                // Buffers too short for the sampled offset are skipped; an
                // `ArrayIndexOutOfBoundsException` from a shorter buffer is swallowed the same
                // way.
                if (q2 < next.size) {
                    next.copyInto(rgb, 0, q1, q2)
                    val act = KNMapRouteTheme.GLToColor.findGlColorToType(rgb, theme?.glColorInfo ?: KNMapRouteTheme.GLToColor())
                    // The last six colors belong to the arrow head
                    var indSegH = next.size - 18
                    // Each color type reserves two keys, `act` and `act + 1`; the six arrow color
                    // ranges are listed under both.
                    if (!segmentMapSub.containsKey(act)) {
                        segmentMapSub[act] = ArrayList()
                        segmentMapSub[act + 1] = ArrayList()
                    }
                    for (c in 0 until 6) {
                        rgb.copyInto(next, indSegH, 0, 3)
                        segmentMapSub[act]?.add(Pair(indSegH, indSegH + 3))
                        segmentMapSub[act + 1]?.add(Pair(indSegH, indSegH + 3))
                        indSegH += 3
                    }
                    // The same map object is added once per buffer that passed the size test, so
                    // `allPairs` can hold repeated references to one map.
                    allPairs.add(segmentMapSub)
                }
            } catch (e: ArrayIndexOutOfBoundsException) {
            }
        }
    }
    // Key 0 matches the route index used by `prepareRoutesAsync` when it stores per-route color
    // ranges.
    segmentMap[0] = allPairs

    val idecrShElevate = floatArrayOf(0.4666f, 0.4666f, 0.4666f)
    // Border buffers get the same arrow recoloring, but their ranges are not recorded.
    if (firstBorder != null) {
        for (datachunk in firstBorder) {
            val q1 = firstIdx * 12 * 3
            val q2 = q1 + 3
            try {
                if (q2 < datachunk.size) {
                    datachunk.copyInto(idecrShElevate, 0, q1, q2)
                    // Color buffers hold 18 floats for segment 0 and 36 per later segment, in
                    // `length*36` slots, so the final 18 floats (six RGB triples) are the spare
                    // arrow colors.
                    var indSegH = datachunk.size - 18
                    for (c in 0 until 6) {
                        idecrShElevate.copyInto(datachunk, indSegH, 0, 3)
                        indSegH += 3
                    }
                }
            } catch (e: ArrayIndexOutOfBoundsException) {
            }
        }
    }
}

/**
 * Empties either the indoor or the outdoor half of `routeController`, together with the matching
 * renderer cache and tile renderer state. The other half stays unchanged.
 */
fun clearRouteState(asRenderer: MapRenderer, isIndoor: Boolean) {
    // Locks on the renderer object itself, which is a different lock from `routeMutex`, so both
    // must be held to exclude every path that uses either.
    synchronized(asRenderer) {
        if (isIndoor) {
            asRenderer.routeController.subLabelMap.clear()
            asRenderer.routeController.mainIndoorNested.clear()
            asRenderer.routeController.subIndoorNested.clear()

            asRenderer.stringCacheA?.clearCache()
            asRenderer.clearTileRenderer()
            asRenderer.routeController.indoorMainCenter = FloatPoint(0.0f, 0.0f)
            asRenderer.routeController.indoorSubCenter = FloatPoint(0.0f, 0.0f)
            asRenderer.selectionBounds.min.x = 0
            asRenderer.selectionBounds.min.y = 0
            asRenderer.selectionBounds.max.x = 0
            asRenderer.selectionBounds.max.y = 0
            asRenderer.routeController.subIdx = 0
            asRenderer.routeController.subTarget = FloatPoint(0.0f, 0.0f)
            asRenderer.routeController.subAnchor = FloatPoint(0.0f, 0.0f)
            asRenderer.routeController.routeListCopy.clear()

            asRenderer.routeController.floatArrayMap.clear()
            // Inner maps are emptied before the outer map, so any other holder of an inner map
            // also sees it empty; a value that is not a `HashMap` throws `ClassCastException`
            // here.
            for (entry in asRenderer.routeController.cachedVertexLists.entries) {
                (entry.value as HashMap<*, *>).clear()
            }
            asRenderer.routeController.cachedVertexLists.clear()
            for (entry in asRenderer.routeController.cachedRouteVertices.entries) {
                (entry.value as HashMap<*, *>).clear()
            }
            asRenderer.routeController.cachedRouteVertices.clear()
        } else {
            asRenderer.routeController.mainLabelMap.clear()
            asRenderer.routeController.mainIndoorMap.clear()
            asRenderer.routeController.subIndoorMap.clear()
            asRenderer.stringCacheB?.clearCache()
            asRenderer.clearTileRendererNext()
            asRenderer.routeController.mainCenter = FloatPoint(0.0f, 0.0f)
            asRenderer.routeController.subCenter = FloatPoint(0.0f, 0.0f)
            asRenderer.resetCameraParams()
            asRenderer.routeController.mainIdx = 0
            asRenderer.routeController.mainTarget = FloatPoint(0.0f, 0.0f)
            asRenderer.routeController.mainAnchor = FloatPoint(0.0f, 0.0f)
            asRenderer.routeController.routeList.clear()

            asRenderer.routeController.vertexList.clear()

            for (entry in asRenderer.routeController.indexedVertices.entries) {
                (entry.value as ArrayList<*>).clear()
            }
            asRenderer.routeController.indexedVertices.clear()

            for (entry in asRenderer.routeController.borderVertexMap.entries) {
                (entry.value as ArrayList<*>).clear()
            }
            asRenderer.routeController.borderVertexMap.clear()
        }
    }
}

/**
 * A link is drawable unless its type byte is 1, 2, 5 or 6; indoor building uses this to decide
 * which links belong on a floor.
 */
fun isDrawableLink(link: KNRouteLink): Boolean {
    val type = link.type.toByte()
    return type != 1.toByte() && type != 2.toByte() && type != 5.toByte() && type != 6.toByte()
}

/**
 * Rebuilds all route buffers for the outdoor or the indoor mode from `routes` and completes
 * `deferred` with an `Int`. The result is the last non-negative per-route code, or -1. Geometry is
 * written before the method returns, but the color buffers arrive later from launched coroutines,
 * each followed by `requestRedraw`. The caller must hold `routeMutex`, as every path in the actor
 * does.
 */
@Suppress("UNCHECKED_CAST")
fun <A> prepareRoutesAsync(asRenderer: MapRenderer, useIndoor: Boolean, routes: List<KNRoute>, deferred: CompletableDeferred<A>?) {
    val segments = arrayListOf<Int>()
    // Every call starts from empty state, so buffers from an earlier route set never mix with the
    // new ones.
    clearRouteState(asRenderer, useIndoor)

    var expectedLength = 0

    for ((i, route) in routes.withIndex()) {

        // `!!` throws when a route has no geometry; this happens before the load lock is released
        // at the end of the method.
        val l = route.routeGeometry?.geometry?.points!!.size - 1

        expectedLength = if (expectedLength < l) l else expectedLength

        // Point indices an alternative route shares with the main route
        val skipIndices = SparseArray<Int>()
        // For an alternative route (index above 0, outdoor only), this collects the point indices
        // of links whose id also appears among the main route's links. These shared stretches are
        // left out of the alternative's geometry.
        if (i > 0 && !useIndoor) {
            var lastPair = Pair(-1, -1)
            val links = route.links
            if (links != null) {
                for (link in links) {
                    val newPair = Pair(link.startIdx, link.endIdx)

                    var mute = false
                    // Linear scan of the main route's links for every link, so the cost grows with
                    // the product of both link counts.
                    val baseLinks = routes[0].links
                    if (baseLinks != null) {
                        for (extraRoutes in baseLinks) {
                            if (extraRoutes.id == link.id) {
                                mute = true
                                break
                            }
                        }
                    }

                    if (mute) {
                        // A shared link that follows the previous shared run within one index
                        // extends the run and marks `startIdx` up to, but not including, `endIdx`.
                        // Example: shared links (0, 3) then (3, 7) mark 0–2 then 3–6, since 0-(-1)
                        // = 1 and 3-3 = 0. Otherwise one entry at the previous run's end key is
                        // removed instead.
                        if ((newPair.first - lastPair.second) <= 1) {
                            for (amute in newPair.first until newPair.second) {
                                skipIndices.put(amute, amute)
                            }
                        } else {
                            // `indexOfKey` returns a negative value for a missing key; any
                            // exception from the removal is ignored.
                            try {
                                skipIndices.removeAtRange(skipIndices.indexOfKey(lastPair.second), 1)
                            } catch (e: Exception) {
                            }
                        }
                        // Only shared links move `lastPair`, so the next contiguity test always
                        // compares with the last shared link.
                        lastPair = newPair
                    }
                }
            }
        }

        // Indoor routes are grouped as parking name → floor name. Links without a parking name are
        // not grouped, and a parking with no named floors gets no floors.
        if (useIndoor) {
            val r: HashMap<String, HashMap<String, ArrayList<Any>>> = hashMapOf()
            val routeLinks = route.links
            if (routeLinks != null) {
                for (link in routeLinks) {
                    val name: String = link.parkingInfo?.name ?: continue

                    if (r[name] == null) {
                        r[name] = hashMapOf()
                    }

                    val level = link.floorInfo?.name
                    if (level != null) {
                        if (r[name]?.containsKey(level) == false) {
                            r[name]?.put(level, arrayListOf())
                        }
                    }
                }
            }

            // `cutCurve` holds, per parking and floor, the point indices to hide. `sliceCurve`
            // holds the index range that the floor's drawable links cover.
            val cutCurve: HashMap<String, HashMap<String, SparseArray<Int>>> = hashMapOf()
            val sliceCurve: HashMap<String, HashMap<String, IntRange>> = hashMapOf()

            for (key0 in r.keys) {
                if (!cutCurve.containsKey(key0)) {
                    cutCurve[key0] = hashMapOf()
                    sliceCurve[key0] = hashMapOf()
                }
                val floorNames = r[key0]?.keys ?: continue
                for (key1 in floorNames) {
                    val links = route.links ?: continue
                    for (link in links) {
                        // Every point of a link on another floor, or of a non-drawable link on
                        // this floor, is hidden from this floor. The range is inclusive, so shared
                        // end points of neighboring links are hidden too.
                        if (link.floorInfo?.name != key1 || (link.floorInfo?.name == key1 && !isDrawableLink(link))) {
                            for (m1 in link.startIdx..link.endIdx) {
                                if (cutCurve[key0]?.get(key1) == null) {
                                    cutCurve[key0]?.put(key1, SparseArray())
                                }
                                cutCurve[key0]?.get(key1)?.put(m1, m1)
                            }
                        }
                        // A stored range of (0, 0) counts as unset, so a real range of exactly
                        // 0..0 is replaced by the next drawable link's range.
                        if (link.floorInfo?.name == key1 && isDrawableLink(link)) {
                            val pt: IntRange = sliceCurve[key0]?.get(key1) ?: IntRange(0, 0)
                            if (pt.first == 0 && pt.last == 0) {
                                sliceCurve[key0]?.put(key1, IntRange(link.startIdx, link.endIdx))
                            } else {
                                // A later link is merged by taking the smaller start and the larger
                                // end. Example: (4, 9) then (10, 15) gives (4, 15).
                                val vabove: Int = min(pt.first, link.startIdx)
                                val de: Int = max(pt.last, link.endIdx)

                                sliceCurve[key0]?.put(key1, IntRange(vabove, de))
                            }
                        }
                    }
                }
            }

            // Both maps replace `indexMap` and `rangeMap` wholesale, so only the last indoor
            // route's grouping remains after the loop.
            val map = Pair(cutCurve, sliceCurve)

            asRenderer.routeController.indexMap.clear()
            asRenderer.routeController.indexMap.putAll(map.first)

            asRenderer.routeController.rangeMap.clear()
            asRenderer.routeController.rangeMap.putAll(map.second)

            // Only floors with at least one hidden index are built, because a floor gets a
            // `cutCurve` entry only when some link was hidden from it. A floor whose every link is
            // drawable and on that floor is never built.
            for (parkingLotId in map.first.keys) {
                val floorNames = map.first[parkingLotId]?.keys ?: continue
                for (floorName in floorNames) {
                    val u4: SparseArray<Int> = map.first[parkingLotId]?.get(floorName) ?: SparseArray()
                    val resultA = buildRouteSegments(asRenderer, route, parkingLotId, floorName, u4)
                    segments.add(resultA)
                }
            }
            asRenderer.routeController.routeListCopy.addAll(routes)
        } else {
            val isAlternative = i > 0
            var minInd = -1
            // Hidden indices shrink the segment count, and so the buffer size. Example: 11 points
            // with 4 shared indices give 10-4 = 6 segments, so a `vMap` of 288 floats.
            val length = route.routeGeometry?.geometry?.points!!.size - 1 - (if (skipIndices.size() == 0) 0 else skipIndices.size())

            val resultIdx: Int
            // With one point or fewer, or when every segment is shared, no buffers are written and
            // the route reports 0.
            if (length <= 0) {
                minInd = 0
                resultIdx = 0
            } else {
                // Twelve vertices of four floats per segment; the geometry writes 24 fewer, which
                // leaves the spare quad for `buildArrowVertices`.
                val vMap = FloatArray(length * 12 * 4)
                val vList = ArrayList<FloatArray>()
                val arrowList = ArrayList<FloatArray>()
                var weight = 0.0f
                var linkIndex = 0
                var segmentStart = 0
                var pointIndex = 0
                var segmentLength = 0.0f
                var accumDist = 0.0f
                var weightedDist = 0.0f
                var weightedSum = 0.0f
                var writeIndex = 0

                val controller = asRenderer.routeController
                val picker = controller.colorTheme.picker
                val localThemeRef = controller.theme(false)

                val mRGB = FloatArray(3)
                val tRGB = FloatArray(3)

                val w2 = route.routeGeometry?.geometry
                if (w2 != null) {
                    // First two points that are not shared with the main route
                    var secondIdx = 1
                    var firstIdx = 0
                    var foundFirst = false
                    var foundSecond = false
                    for (index in w2.points.indices) {
                        if (skipIndices.indexOfKey(index) < 0) {
                            if (!foundFirst) {
                                foundFirst = true
                                firstIdx = index
                            } else {
                                secondIdx = index
                                foundSecond = true
                            }
                            if (foundFirst && foundSecond) break
                        }
                    }
                    val veryFirst = w2.points[firstIdx]
                    val orVerySecond = w2.points[secondIdx]

                    // Unit direction of the first drawn segment; (-fy, fx) is its left normal. The
                    // six vertices form two triangles, each vertex offset to one side, which the
                    // renderer widens into the line.
                    val dx = (orVerySecond.x - veryFirst.x).toFloat()
                    val dy = (orVerySecond.y - veryFirst.y).toFloat()
                    val zlength = sqrt(dy * dy + dx * dx)
                    val fx = dx / zlength
                    val fy = dy / zlength
                    vMap[writeIndex++] = orVerySecond.x.toFloat()
                    vMap[writeIndex++] = orVerySecond.y.toFloat()
                    vMap[writeIndex++] = -fy
                    vMap[writeIndex++] = fx
                    vMap[writeIndex++] = veryFirst.x.toFloat()
                    vMap[writeIndex++] = veryFirst.y.toFloat()
                    vMap[writeIndex++] = -fy
                    vMap[writeIndex++] = fx
                    vMap[writeIndex++] = veryFirst.x.toFloat()
                    vMap[writeIndex++] = veryFirst.y.toFloat()
                    vMap[writeIndex++] = fy
                    vMap[writeIndex++] = -fx
                    vMap[writeIndex++] = orVerySecond.x.toFloat()
                    vMap[writeIndex++] = orVerySecond.y.toFloat()
                    vMap[writeIndex++] = -fy
                    vMap[writeIndex++] = fx
                    vMap[writeIndex++] = veryFirst.x.toFloat()
                    vMap[writeIndex++] = veryFirst.y.toFloat()
                    vMap[writeIndex++] = fy
                    vMap[writeIndex++] = -fx
                    vMap[writeIndex++] = orVerySecond.x.toFloat()
                    vMap[writeIndex++] = orVerySecond.y.toFloat()
                    vMap[writeIndex++] = fy
                    vMap[writeIndex++] = -fx

                    // The joint loop runs only when a point exists after `secondIdx`; a route
                    // drawn as one segment has just the first quad.
                    if (secondIdx + 1 <= w2.points.size - 1) {
                        for (j in w2.points.indices) {
                            if (j < secondIdx + 1 || skipIndices.indexOfKey(j) >= 0) continue

                            val prevPoint = w2.points[j - 2]
                            val currPoint = w2.points[j - 1]
                            val nextPoint_ = w2.points[j]

                            // `n1` is the unit direction from the current to the next point, and
                            // `n2` the direction from the previous point to the current one.
                            val prevDx = (nextPoint_.x - currPoint.x).toFloat()
                            val prevDy = (nextPoint_.y - currPoint.y).toFloat()
                            val prevLen = sqrt(prevDy * prevDy + prevDx * prevDx)
                            val n1x = prevDx / prevLen
                            val n1y = prevDy / prevLen

                            val currDx = (currPoint.x - prevPoint.x).toFloat()
                            val currDy = (currPoint.y - prevPoint.y).toFloat()
                            val currLen = sqrt(currDy * currDy + currDx * currDx)
                            val n2x = currDx / currLen
                            val n2y = currDy / currLen

                            // Turn direction decides on which side the joint normal points
                            val zeroXPoint = prevPoint.x * (nextPoint_.y - currPoint.y) + nextPoint_.x * (currPoint.y - prevPoint.y) + currPoint.x * (prevPoint.y - nextPoint_.y)
                            var normalX: Float
                            var normalY: Float
                            // The sign of the cross product picks the side of the bisector.
                            // Example: prev (0,0), curr (10,0), next (10,10) give `n2` (1,0) and
                            // `n1` (0,1). `zeroXPoint` is -100, so the normal is (1, -1), which
                            // becomes (0.707, -0.707) after normalizing.
                            if (zeroXPoint <= 0) {
                                normalX = n1y + n2y
                                normalY = -n1x - n2x
                            } else {
                                normalX = -n1y - n2y
                                normalY = n1x + n2x
                            }

                            // When the two directions cancel (a full reversal, `n1` = -`n2`), the
                            // sum is near zero, so `n2` is used to avoid dividing by zero.
                            if ((-0.001 <= normalX && normalX <= 0.001) && (-0.001 <= normalY && normalY <= 0.001)) {
                                normalY = n2y
                                normalX = n2x
                            }

                            val normLength = sqrt(normalY * normalY + normalX * normalX)
                            val unitX = normalX / normLength
                            val unitY = normalY / normLength

                            val cx = currPoint.x.toFloat()
                            val cy = currPoint.y.toFloat()
                            val nx = nextPoint_.x.toFloat()
                            val ny = nextPoint_.y.toFloat()
                            // The first two triangles fill the joint at `curr`, between the
                            // incoming normal, the outgoing normal and the bisector. The last six
                            // vertices are the quad of the segment from `curr` to `next`.
                            val vertices = floatArrayOf(
                                cx, cy, -n2y, n2x,
                                cx, cy, n2y, -n2x,
                                cx, cy, unitX, unitY,
                                cx, cy, n1y, -n1x,
                                cx, cy, -n1y, n1x,
                                cx, cy, unitX, unitY,
                                nx, ny, -n1y, n1x,
                                cx, cy, -n1y, n1x,
                                cx, cy, n1y, -n1x,
                                nx, ny, -n1y, n1x,
                                cx, cy, n1y, -n1x,
                                nx, ny, n1y, -n1x
                            )

                            // 12 vertices × 4 floats; `writeIndex` stays aligned with the
                            // per-segment color layout of 36 floats per joint segment.
                            vertices.copyInto(vMap, writeIndex, 0, 48)
                            writeIndex += 48
                        }
                    }

                    // The last point closes the final color run; when it is a shared index, a scan
                    // looks for another index instead.
                    var lastIdx = w2.points.size - 1

                    if (skipIndices.size() > 0 && skipIndices.indexOfKey(w2.points.size - 1) >= 0) {
                        for (j in w2.points.indices.reversed()) {
                            if (skipIndices.indexOfKey(j) < 0) {
                                lastIdx = j
                                break
                            }
                        }
                    }

                    // Color work runs off the caller's thread. It captures `writeIndex` and the
                    // other locals as shared mutable state, and it completes after
                    // `prepareRoutesAsync` has returned and released the load lock.
                    CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("routeActor_color")) {
                        val renderScale = asRenderer.scaleForScreen(1f)
                        val mappedColor = HashMap<Int, FloatArray>()
                        val mappedBorderColor = HashMap<Int, FloatArray>()
                        val repositoryContent = ArrayList<ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>>()

                        // A level source that is missing or not ready stops the job, so this
                        // route never gets color buffers.
                        if (MapSession.levelData?.isReady() != true) {
                            minInd = 1
                            return@launch
                        }

                        // One fill buffer and one border buffer per level range. A wider range
                        // (width × scale) merges more route distance into each color run, so
                        // coarser levels get fewer color changes.
                        for (range in MapSession.levelData!!.ranges.values) {
                            val r = (range.extraWidth + range.baseWidth) * renderScale

                            // 12 RGB slots per segment of the full point list, since every point
                            // is colored below.
                            val squid = (w2.points.size - 1) * 12 * 3
                            val finalRectsFlt = FloatArray(squid)
                            val finalRectsFlt2 = FloatArray(squid)
                            val colorSegments = ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>()

                            // The counters are reset for each range, because each range rebuilds
                            // its own buffers from point 0.
                            writeIndex = 0
                            segmentStart = 0
                            linkIndex = 0
                            weightedSum = 0.0f
                            weightedDist = 0.0f
                            accumDist = 0.0f

                            // Every point index is walked, including hidden ones, so the color
                            // layout follows all points while `vMap` holds only the drawn ones.
                            for (index in w2.points.indices) {
                                if (index >= 1) {
                                    pointIndex = index
                                    val distance = route.routeGeometry?.distances?.get(index)!!
                                    val prevDistance = route.routeGeometry?.distances?.get(index - 1)!!
                                    segmentLength = (distance - prevDistance).toFloat()

                                    // Moves forward to the link that contains this point; links
                                    // must be sorted by `endIdx`, or the index runs past the list
                                    // and throws.
                                    while (index > route.links?.get(linkIndex)?.endIdx!!) {
                                        linkIndex++
                                    }
                                    weight = route.links?.get(linkIndex)?.weight!!

                                    // Zero-weight links count toward the run length but not toward
                                    // the color average.
                                    if (weight != 0.0f) {
                                        weightedSum = segmentLength * weight + weightedSum
                                        weightedDist += segmentLength
                                    }
                                    accumDist += segmentLength

                                    // Close the color segment once it is wider than the level width
                                    if (r < accumDist || pointIndex == lastIdx) {
                                        // The color index is the distance-weighted mean weight,
                                        // truncated. Example: 30 m at weight 2 plus 10 m at weight
                                        // 4 gives 100/40 = 2.5, so 2. A run with no weighted
                                        // distance gets 0.
                                        var colorIdx = if (weightedSum != 0.0f && weightedDist != 0.0f) (weightedSum / weightedDist).toInt() else 0
                                        // `indexOfKey` gives the key's position or a negative
                                        // value; a position above zero sets the run's color index
                                        // to -1 before mapping.
                                        if (skipIndices.indexOfKey(index) > 0) colorIdx = -1

                                        val partialID = KNMapRouteTheme.GLToColor.matchedType(colorIdx, isAlternative)

                                        // Colors are cached per mapped type for this coroutine, so
                                        // the theme lookup and the picker run at most once per
                                        // type.
                                        if (mappedColor.containsKey(partialID)) {
                                            mappedColor[partialID]?.copyInto(mRGB, 0, 0, mRGB.size)
                                            mappedBorderColor[partialID]?.copyInto(tRGB, 0, 0, tRGB.size)
                                        } else {
                                            mappedColor[partialID] = localThemeRef?.glColorInfo?.findColorArray(partialID, false, isAlternative)
                                                ?: picker.getColor(ColorType.resolve(colorIdx, DrawLineType.FILL_COLOR, asRenderer.cameraMoving, isAlternative), false)
                                            mappedColor[partialID]?.copyInto(mRGB, 0, 0, mRGB.size)
                                            mappedBorderColor[partialID] = localThemeRef?.glColorInfo?.findColorArray(partialID + 1, true, isAlternative)
                                                ?: picker.getColor(ColorType.resolve(colorIdx, DrawLineType.BORDER_COLOR, asRenderer.cameraMoving, isAlternative), false)
                                            mappedBorderColor[partialID]?.copyInto(tRGB, 0, 0, tRGB.size)
                                        }

                                        if (!colorSegments.containsKey(partialID)) {
                                            colorSegments[partialID] = ArrayList()
                                        }

                                        // Every segment of the closed run gets the same fill and
                                        // border colors, and each RGB slot's range is recorded
                                        // under the mapped type.
                                        for (tempSpot_ind in segmentStart until pointIndex) {
                                            // The first segment has no joint, so it carries 6 instead of 12 vertices
                                            val vertexCount = if (tempSpot_ind == 0) 6 else 12
                                            for (aspect in 0 until vertexCount) {
                                                mRGB.copyInto(finalRectsFlt, writeIndex, 0, 3)
                                                tRGB.copyInto(finalRectsFlt2, writeIndex, 0, 3)
                                                colorSegments[partialID]?.add(Pair(writeIndex, writeIndex + 3))
                                                writeIndex += 3
                                            }
                                        }

                                        // The next run starts at the point that closed this one,
                                        // and its sums start from zero.
                                        segmentStart = pointIndex
                                        weightedSum = 0.0f
                                        weightedDist = 0.0f
                                        accumDist = 0.0f
                                    }
                                }
                            }

                            // The three lists stay parallel: entry k of each comes from level
                            // range k.
                            repositoryContent.add(colorSegments)
                            arrowList.add(finalRectsFlt2)
                            vList.add(finalRectsFlt)
                        }

                        // Stored by route index `i` once all ranges are done; `buildArrowVertices`
                        // reads index 0.
                        asRenderer.routeController.subIndoorMap[i] = repositoryContent
                        asRenderer.routeController.indexedVertices[i] = vList
                        asRenderer.routeController.borderVertexMap[i] = arrowList

                        asRenderer.requestRedraw()
                    }
                    // Route and geometry are added right away, before the color coroutine
                    // finishes, so readers can see a route whose color buffers are not yet set.
                    asRenderer.routeController.routeList.add(route)
                    asRenderer.routeController.vertexList.add(vMap)
                }
                // Read right after the launch, without waiting for the coroutine.
                resultIdx = minInd
            }
            segments.add(resultIdx)
        }
    }
    // Example: per-route codes [-1, 0, -1] give 0; if every code is negative the result is -1.
    val output = segments.lastOrNull { m: Int -> m >= 0 } ?: -1

    // Set even when every route produced no buffers.
    asRenderer.routeController.hasRoute = true
    // Unchecked cast: the caller must have asked for an `Int`, or the failure shows up where the
    // value is used.
    deferred?.complete(output as A)
    // Released here, after the geometry is stored; the color buffers may still be in progress.
    asRenderer.routeController.routeLoadLock.set(false)
}

/**
 * Indoor counterpart of `buildArrowVertices`. It works on the buffers for the renderer's current
 * resource and floor key, and stores the arrow color ranges in `subIndoorNested` under resource,
 * then floor.
 */
fun buildRouteColorBuffers(asRenderer: MapRenderer) {
    val firstIdx: Int = asRenderer.routeController.startIndex(true)
    if (firstIdx < 0) return
    val resourceId = asRenderer.getResourceString(asRenderer.resourceKey)
    // Without a fallback key, the lookup uses "nothing", which finds buffers only if a floor has
    // that name.
    val floorName = asRenderer.fallbackKey ?: "nothing"
    val inner = asRenderer.routeController.theme(true)
    val controller = asRenderer.routeController
    val routeListCopy = controller.routeListCopy
    // All three buffer maps must hold non-empty entries for this resource and floor, or nothing is
    // rewritten, although `subIndoorNested` has already been cleared.
    val floatMapSetNest = controller.floatArrayMap[resourceId]?.get(floorName)
    val segmentMapNest = asRenderer.routeController.cachedLines[resourceId]?.get(floorName)
    val arrowMapNest = asRenderer.routeController.cachedArrows[resourceId]?.get(floorName)
    val segmentStore = asRenderer.routeController.subIndoorNested
    segmentStore.clear()

    if (routeListCopy.isNotEmpty() && floatMapSetNest != null && floatMapSetNest.isNotEmpty() &&
        segmentMapNest != null && segmentMapNest.isNotEmpty() && arrowMapNest != null && arrowMapNest.isNotEmpty()
    ) {
        val firstRoute = routeListCopy[0]
        val pointCount = firstRoute.routeGeometry?.geometry?.points?.size ?: 0

        val allPairs = arrayListOf<ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>>()

        val nextPoint: IntPoint? = if (firstIdx + 1 < pointCount) {
            try {
                firstRoute.routeGeometry?.geometry?.points?.get(firstIdx + 1)
            } catch (e: Exception) {
                firstRoute.routeGeometry?.geometry?.points?.lastOrNull()
            }
        } else {
            null
        }
        val currentPoint: IntPoint? = if (firstIdx in 0 until pointCount) {
            try {
                firstRoute.routeGeometry?.geometry?.points?.get(firstIdx)
            } catch (e: Exception) {
                firstRoute.routeGeometry?.geometry?.points?.lastOrNull()
            }
        } else {
            null
        }

        var anchor = asRenderer.routeController.anchor(true)

        if (currentPoint != null && nextPoint != null) {
            // Snap the anchor onto the segment between the current and the next route point
            val transformer = NearestPointFinder()
            transformer.update(
                anchor.x,
                anchor.y,
                currentPoint.x,
                currentPoint.y, nextPoint.x, nextPoint.y
            )
            anchor = FloatPoint(
                transformer.nearest.x.toFloat(),
                transformer.nearest.y.toFloat()
            )
        }

        // The same 24 spare floats that `buildRouteSegments` leaves at the end of each indoor
        // `vMap`.
        val fo = floatMapSetNest.size - 24
        val rgb = floatArrayOf(0.4666F, 0.4666F, 0.4666F)

        if (nextPoint == null) return
        var nVarX = nextPoint.x - anchor.x
        var nVarY = nextPoint.y - anchor.y

        var orient = false
        // Same zero-direction fallback as outdoors: at index 0 the first segment's direction is
        // used and the quad starts at the current point.
        if (nVarX == 0.0f && nVarY == 0.0f && firstIdx == 0 && currentPoint != null) {
            nVarX = (nextPoint.x - currentPoint.x).toFloat()
            nVarY = (nextPoint.y - currentPoint.y).toFloat()
            orient = true
        }

        val p5X = if (orient) currentPoint!!.x.toFloat() else anchor.x
        val p5Y = if (orient) currentPoint!!.y.toFloat() else anchor.y
        // The indoor center is kept apart from `mainCenter` so outdoor and indoor views each keep
        // their own start point.
        asRenderer.routeController.indoorMainCenter = FloatPoint(p5X, p5Y)

        val as2 = sqrt(nVarY * nVarY + nVarX * nVarX)
        val e = nVarX / as2
        val f1 = nVarY / as2
        var i6 = fo

        val p5 = -f1
        val p7 = -e

        floatMapSetNest[i6++] = nextPoint.x.toFloat()
        floatMapSetNest[i6++] = nextPoint.y.toFloat()
        floatMapSetNest[i6++] = p5
        floatMapSetNest[i6++] = e
        floatMapSetNest[i6++] = p5X
        floatMapSetNest[i6++] = p5Y
        floatMapSetNest[i6++] = p5
        floatMapSetNest[i6++] = e
        floatMapSetNest[i6++] = p5X
        floatMapSetNest[i6++] = p5Y
        floatMapSetNest[i6++] = f1
        floatMapSetNest[i6++] = p7
        floatMapSetNest[i6++] = nextPoint.x.toFloat()
        floatMapSetNest[i6++] = nextPoint.y.toFloat()
        floatMapSetNest[i6++] = p5
        floatMapSetNest[i6++] = e
        floatMapSetNest[i6++] = p5X
        floatMapSetNest[i6++] = p5Y
        floatMapSetNest[i6++] = f1
        floatMapSetNest[i6++] = p7
        floatMapSetNest[i6++] = nextPoint.x.toFloat()
        floatMapSetNest[i6++] = nextPoint.y.toFloat()
        floatMapSetNest[i6++] = f1
        floatMapSetNest[i6] = p7

        val segmentMapNest_ConcurrentHashMap = ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>()

        // Same sampling as outdoors: the color at offset `firstIdx`×36 fills the last six color
        // slots, and the ranges are listed under the type key and the next key.
        for (next in segmentMapNest) {
            val amo = firstIdx * 12 * 3
            val as3 = amo + 3
            try {
                if (as3 < next.size) {
                    next.copyInto(rgb, 0, amo, as3)

                    val partialID = KNMapRouteTheme.GLToColor.findGlColorToType(rgb, inner?.glColorInfo ?: KNMapRouteTheme.GLToColor())
                    // The last six colors belong to the arrow head
                    var cDex69 = next.size - 18
                    if (!segmentMapNest_ConcurrentHashMap.containsKey(partialID)) {
                        segmentMapNest_ConcurrentHashMap[partialID] = ArrayList()
                        segmentMapNest_ConcurrentHashMap[partialID + 1] = ArrayList()
                    }
                    for (c in 0 until 6) {
                        rgb.copyInto(next, cDex69, 0, 3)
                        segmentMapNest_ConcurrentHashMap[partialID]?.add(Pair(cDex69, cDex69 + 3))
                        segmentMapNest_ConcurrentHashMap[partialID + 1]?.add(Pair(cDex69, cDex69 + 3))
                        cDex69 += 3
                    }
                    allPairs.add(segmentMapNest_ConcurrentHashMap)
                }
            } catch (e: ArrayIndexOutOfBoundsException) {
            }
        }
        // The store is keyed by resource first, so each resource keeps its own per-floor ranges.
        if (segmentStore[resourceId ?: ""] == null) {
            segmentStore[resourceId ?: ""] = HashMap()
        }
        segmentStore[resourceId]?.put(floorName, allPairs)

        val toHash = floatArrayOf(0.4666F, 0.4666F, 0.4666F)

        // Border buffers are recolored the same way, but their ranges are not recorded.
        for (next in arrowMapNest) {
            val amo = firstIdx * 12 * 3
            val as3 = amo + 3
            try {
                if (as3 < next.size) {
                    next.copyInto(toHash, 0, amo, as3)
                    var cDex69 = next.size - 18
                    for (c in 0 until 6) {
                        toHash.copyInto(next, cDex69, 0, 3)
                        cDex69 += 3
                    }
                }
            } catch (e: ArrayIndexOutOfBoundsException) {
            }
        }
    }
}

/**
 * Picks which color types to refresh and starts the refresh. `completion` runs with null right
 * away when nothing can be done.
 */
fun dispatchColorUpdate(asRenderer: MapRenderer, colorType: Int, isIndoor: Boolean, completion: (KNError?) -> Unit) {
    // Needs a current position, a theme, and non-empty fill and border buffers for the chosen
    // mode.
    if (asRenderer.routeController.startIndex(isIndoor) >= 0 && asRenderer.routeController.theme(isIndoor) != null) {
        val hasBuffers = if (isIndoor) {
            asRenderer.routeController.cachedLines.isNotEmpty() && asRenderer.routeController.cachedArrows.isNotEmpty()
        } else {
            asRenderer.routeController.indexedVertices.isNotEmpty() && asRenderer.routeController.borderVertexMap.isNotEmpty()
        }
        if (hasBuffers) {
            // Values of 20 and above select groups after subtracting 20: 20 → even types 0–10, 21
            // → odd types 1–11, 22 → types 12 and 13, 50 → all 0–13. Any other such value
            // completes with null.
            if (colorType >= 20) {
                when (colorType - 20) {
                    0 -> launchColorUpdate(asRenderer, intArrayOf(0, 2, 4, 6, 8, 10), isIndoor, completion)
                    1 -> launchColorUpdate(asRenderer, intArrayOf(1, 3, 5, 7, 9, 11), isIndoor, completion)
                    2 -> launchColorUpdate(asRenderer, intArrayOf(12, 13), isIndoor, completion)
                    30 -> launchColorUpdate(asRenderer, intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13), isIndoor, completion)
                    else -> completion(null)
                }
            } else {
                // Values below 20 are passed through as a single type without any range check.
                launchColorUpdate(asRenderer, intArrayOf(colorType), isIndoor, completion)
            }
        } else {
            completion(null)
        }
        return
    }
    completion(null)
}

/**
 * Starts the color-matching task for the chosen mode on the IO dispatcher and returns at once; the
 * task is expected to call `completion`.
 */
fun launchColorUpdate(asRenderer: MapRenderer, types: IntArray, isIndoor: Boolean, completion: (KNError?) -> Unit) {
    if (isIndoor) {
        try {
            // Only an exception thrown while starting the task is caught here; that path reports
            // null and prints the trace.
            CoroutineScope(AppDispatchers.getDispatcher()).async(CoroutineName("updateColorMatched"), block = ColorMatchTask(asRenderer, completion, types)).start()
        } catch (e: Exception) {
            completion(null)
            e.printStackTrace()
        }
    } else {
        try {
            CoroutineScope(AppDispatchers.getDispatcher()).async(CoroutineName("updateColorMatched"), block = ColorMatchTaskAlt(asRenderer, completion, types)).start()
        } catch (e: Exception) {
            completion(null)
            e.printStackTrace()
        }
    }
}

/**
 * Creates an actor that handles `ChannelRequest`s strictly one after another, dispatching on
 * `request.type`. Results are returned through the request's deferred, with unchecked casts, so
 * the caller's type parameter must match each request type.
 */
@Suppress("UNCHECKED_CAST")
fun <A> CoroutineScope.createRouteActor(asRenderer: MapRenderer): SendChannel<ChannelRequest<KNRoute, A>> {
    return actor<ChannelRequest<KNRoute, A>> {
        for (request in channel) {
            when (request.type) {
                // Add outdoor routes. The load lock is set first; when the tile renderer is ready
                // the work goes to a separate task, otherwise the routes are built here under the
                // mutex, and `prepareRoutesAsync` clears the lock.
                1 -> {
                    asRenderer.tileRenderer.routeLoadLock.set(true)
                    if (asRenderer.tileRenderer.isReady) {
                        CoroutineScope(AppDispatchers.getDispatcher()).async(CoroutineName("ADD_JOB_ROUTE"), block = GuardedSendTask(asRenderer, request)).start()
                    } else {
                        // While this runs, the actor takes no other request, so long builds delay
                        // every queued request.
                        routeMutex.withLock {
                            prepareRoutesAsync(asRenderer, false, request.routes, request.deferred())
                        }
                    }
                }
                // Clears outdoor route state.
                2 -> {
                    routeMutex.withLock {
                        clearRouteState(asRenderer, false)
                    }
                }
                // Types 3, 4 and 19 complete with a `toList` snapshot taken under the mutex, so
                // later rebuilds do not change what the caller got.
                3 -> {
                    routeMutex.withLock {
                        request.deferred()?.complete(asRenderer.tileRenderer.routeListCopy.toList() as A)
                    }
                }
                4 -> {
                    routeMutex.withLock {
                        request.deferred()?.complete(asRenderer.tileRenderer.routeList.toList() as A)
                    }
                }
                17 -> {
                    asRenderer.tileRenderer.routeLoadLock.set(true)
                    if (asRenderer.tileRenderer.isReady) {
                        CoroutineScope(AppDispatchers.getDispatcher()).async(CoroutineName("ADD_JOB_ROUTE_WITH_CALLBACK"), block = GuardedSendTaskAlt(asRenderer, request)).start()
                    } else {
                        routeMutex.withLock {
                            prepareRoutesAsync(asRenderer, false, request.routes, request.deferred())
                        }
                    }
                }
                19 -> {
                    routeMutex.withLock {
                        request.deferred()?.complete(asRenderer.tileRenderer.vertexList.toList() as A)
                    }
                }
                // Returns the indoor vertex buffer for the current resource and floor as a
                // one-element list. Any exception while resolving the keys gives a list holding
                // one empty array.
                20 -> {
                    routeMutex.withLock {
                        val work: Pair<String?, String>? = try {
                            val resourceString = asRenderer.getResourceString(asRenderer.getCurrentIndex())
                            // The floor key is the first floor in the range map for this resource,
                            // unless `getLastKey` returns something other than "nothings", in
                            // which case that key wins.
                            var theKey = asRenderer.tileRenderer.indoorRangeMap[resourceString]?.keys?.firstOrNull() ?: ""
                            if (asRenderer.selectedFloor != "nothings") {
                                theKey = asRenderer.selectedFloor
                            }
                            Pair(resourceString, theKey)
                        } catch (e: Exception) {
                            null
                        }

                        if (work == null) {
                            request.deferred()?.complete(listOf(FloatArray(0)) as A)
                        } else {
                            val vertices = asRenderer.tileRenderer.floatArrayMap[work.first]?.get(work.second) ?: FloatArray(0)
                            request.deferred()?.complete(listOf(vertices) as A)
                        }
                    }
                }
                // Rebuilds the outdoor arrow quad and colors, then reports true.
                33 -> {
                    routeMutex.withLock {
                        buildArrowVertices(asRenderer)
                        request.deferred()?.complete(true as A)
                    }
                }
                // Types 35 and 51 complete with the returned maps directly, without the `toList`
                // snapshot used by 3, 4 and 19.
                35 -> {
                    routeMutex.withLock {
                        request.deferred()?.complete(asRenderer.tileRenderer.borderVertexMap as A)
                    }
                }
                36 -> {
                    routeMutex.withLock {
                        val work: Pair<String?, String>? = try {
                            val resourceString = asRenderer.getResourceString(asRenderer.getCurrentIndex())
                            var theKey = asRenderer.tileRenderer.indoorRangeMap[resourceString]?.keys?.firstOrNull() ?: ""
                            if (asRenderer.selectedFloor != "nothings") {
                                theKey = asRenderer.selectedFloor
                            }
                            Pair(resourceString, theKey)
                        } catch (e: Exception) {
                            null
                        }

                        if (work == null) {
                            request.deferred()?.complete(ArrayList<FloatArray>() as A)
                        } else {
                            val lines = asRenderer.tileRenderer.cachedLines[work.first]?.get(work.second) ?: ArrayList<FloatArray>()
                            request.deferred()?.complete(lines as A)
                        }
                    }
                }
                // Completes at once with true, without taking the mutex.
                49 -> {
                    request.deferred()?.complete(true as A)
                }
                51 -> {
                    routeMutex.withLock {
                        request.deferred()?.complete(asRenderer.tileRenderer.indexedVertices as A)
                    }
                }
                52 -> {
                    routeMutex.withLock {
                        val work: Pair<String?, String>? = try {
                            val resourceString = asRenderer.getResourceString(asRenderer.getCurrentIndex())
                            var theKey = asRenderer.tileRenderer.indoorRangeMap[resourceString]?.keys?.firstOrNull() ?: ""
                            if (asRenderer.selectedFloor != "nothings") {
                                theKey = asRenderer.selectedFloor
                            }
                            Pair(resourceString, theKey)
                        } catch (e: Exception) {
                            null
                        }

                        if (work == null) {
                            request.deferred()?.complete(ArrayList<FloatArray>() as A)
                        } else {
                            val arrows = asRenderer.tileRenderer.cachedArrows[work.first]?.get(work.second) ?: ArrayList<FloatArray>()
                            request.deferred()?.complete(arrows as A)
                        }
                    }
                }
                // Outdoor color update under the mutex; the refresh itself runs later, after the
                // lock has been released.
                80 -> {
                    routeMutex.withLock {
                        if (request.result() == null) {
                            request.deferred()?.complete(false as A)
                        } else {
                            dispatchColorUpdate(asRenderer, request.result() as Int, false, GuardedSendCallbackAlt(request))
                        }
                    }
                }
                // Indoor color update without taking the mutex.
                81 -> {
                    if (request.result() == null) {
                        request.deferred()?.complete(false as A)
                    } else {
                        dispatchColorUpdate(asRenderer, request.result() as Int, true, GuardedSendCallback(request))
                    }
                }
                // Types 257 and 273 mirror 1 and 17 for indoor routes; 273 reads its routes from
                // `routeList()` rather than `routes`.
                257 -> {
                    asRenderer.tileRenderer.routeLoadLock.set(true)
                    if (asRenderer.tileRenderer.isReady) {
                        CoroutineScope(AppDispatchers.getDispatcher()).async(CoroutineName("ADD_JOB_INDOOR_ROUTE"), block = GuardedSendFlaggedTask(asRenderer, request)).start()
                    } else {
                        routeMutex.withLock {
                            prepareRoutesAsync(asRenderer, true, request.routes, request.deferred())
                        }
                    }
                }
                258 -> {
                    routeMutex.withLock {
                        clearRouteState(asRenderer, true)
                    }
                }
                273 -> {
                    asRenderer.tileRenderer.routeLoadLock.set(true)
                    if (asRenderer.tileRenderer.isReady) {
                        CoroutineScope(AppDispatchers.getDispatcher()).async(CoroutineName("ADD_JOB_INDOOR_ROUTE_WITH_CALLBACK"), block = GuardedSendFlaggedTaskAlt(asRenderer, request)).start()
                    } else {
                        routeMutex.withLock {
                            prepareRoutesAsync(asRenderer, true, request.routeList(), request.deferred())
                        }
                    }
                }
                // Rebuilds the indoor arrow quad and colors for the current resource and floor,
                // then reports true.
                289 -> {
                    routeMutex.withLock {
                        buildRouteColorBuffers(asRenderer)
                        request.deferred()?.complete(true as A)
                    }
                }
                // Needs at least four points: [0] and [1] form the source pair, and [2] and [3]
                // the destination pair. A shorter payload completes with an empty list.
                290 -> {
                    routeMutex.withLock {
                        val payload = request.result() as List<FloatPoint>

                        if (payload.size > 3) {
                            val source = Pair(payload[0], payload[1])
                            val dest = Pair(payload[2], payload[3])

                            val interpolatedPts = interpolateBezier(source, dest)

                            request.deferred()?.complete(interpolatedPts as A)
                        } else {
                            request.deferred()?.complete(ArrayList<FloatPoint>() as A)
                        }
                    }
                }
                else -> {
                }
            }
        }
    }
}

/**
 * Samples a cubic Bézier curve from `source.second` to `dest.second`, using `p2` and `dest.first`
 * as the inner control points. The start and end points are not included in the output.
 */
fun interpolateBezier(
    source: Pair<FloatPoint, FloatPoint>,
    dest: Pair<FloatPoint, FloatPoint>
): ArrayList<FloatPoint> {

    // The number of steps grows with the distance between the two end points
    val delta = source.second.minus(dest.second)
    // Roughly one step per 5 units of straight distance, with at least 5 steps. Example: end
    // points 100 apart give 20 steps.
    val amount = max(5, (abs(sqrt(delta.y * delta.y + delta.x * delta.x)) / 5.0f).roundToInt())

    val output = arrayListOf<FloatPoint>()

    // Control point `p2` is `p1` plus one third of (`dest.first` − `p1`).
    val p1 = source.second
    val p2 = p1.plus(dest.first.minus(p1).div(3.0f))
    val controls = Pair(p1, p2)
    val prevPt = FloatPoint()

    // Example: with 20 steps, t runs 1/20 … 19/20, so t = 0 and 1 are never sampled.
    for (i in 1 until amount) {
        val t = i.toFloat() / amount
        val nvn = 1.0f - t
        val t2 = t * t
        val nvn2 = nvn * nvn
        // Bernstein weights; at t = 0.5 they are 0.125, 0.375, 0.375 and 0.125, which sum to 1.
        val b0 = nvn2 * nvn
        val b3 = t2 * t
        val b1 = nvn2 * 3 * t
        val b2 = 3 * nvn * t2

        val xx = dest.second.x * b3 + (dest.first.x * b2 + (controls.second.x * b1 + controls.first.x * b0))
        val yy = dest.second.y * b3 + (dest.first.y * b2 + (controls.second.y * b1 + controls.first.y * b0))

        val wouldAddPoint = FloatPoint(xx, yy)

        // Only keep points more than 5 units away from the last kept one
        val unsafe = if (!prevPt.isZeroPoint) {
            val it = wouldAddPoint.minus(prevPt)
            abs(sqrt(it.y * it.y + it.x * it.x)) > 5.0f
        } else {
            true
        }

        // `prevPt` starts at (0, 0), so the first sample is always kept; a kept sample that lies
        // exactly at (0, 0) lets the next one through as well.
        if (unsafe) {
            prevPt.x = wouldAddPoint.x
            prevPt.y = wouldAddPoint.y
            output.add(wouldAddPoint)
        }
    }

    return output
}

/**
 * Builds the vertex and color buffers of one indoor route for one parking and floor key. The
 * geometry covers every point, while `skipIndices` only changes the color index of hidden runs.
 * `vMap` goes into `floatArrayMap` at once; fill buffers, border buffers and color ranges go into
 * `cachedLines`, `cachedArrows` and `segmentMap` from a coroutine.
 */
fun buildRouteSegments(
    asRenderer: MapRenderer,
    route: KNRoute,
    floor_key_full: String,
    floor_key_conversion: String,
    skipIndices: SparseArray<Int>,
): Int {
    var minInd = -1
    val length = route.routeGeometry?.geometry?.points!!.size - 1
    // A route with fewer than two points writes nothing and reports 0.
    if (length <= 0) {
        minInd = 0
        return 0
    }

    // Same layout as outdoors: 12 vertices of four floats per segment, with 24 spare floats left
    // for `buildRouteColorBuffers`.
    val vMap = FloatArray(length * 12 * 4)
    val vList = ArrayList<FloatArray>()
    val arrowList = ArrayList<FloatArray>()
    var weight = 0.0f
    var linkIndex = 0
    var segmentStart = 0
    var pointIndex = 0
    var segmentLength = 0.0f
    var accumDist = 0.0f
    var weightedDist = 0.0f
    var weightedSum = 0.0f
    var writeIndex = 0

    val controller = asRenderer.routeController
    val getColorTheme = controller.colorTheme.picker
    val localThemeRef = controller.theme(true)

    val mRGB = FloatArray(3)
    val tRGB = FloatArray(3)

    val w2 = route.routeGeometry?.geometry
    if (w2 != null) {
        var foundFirst = false
        var foundSecond = false
        var firstIdx = 0
        var secondIdx = 1

        // No index is hidden here, so the loop always settles on indices 0 and 1.
        for (index in w2.points.indices) {
            if (!foundFirst) {
                foundFirst = true
                firstIdx = index
            } else {
                foundSecond = true
                secondIdx = index
            }
            if (foundFirst && foundSecond) break
        }
        val veryFirst = w2.points[firstIdx]
        val orVerySecond = w2.points[secondIdx]

        val dx = (orVerySecond.x - veryFirst.x).toFloat()
        val dy = (orVerySecond.y - veryFirst.y).toFloat()
        val zlength = sqrt(dy * dy + dx * dx)
        val fx = dx / zlength
        val fy = dy / zlength
        vMap[writeIndex++] = orVerySecond.x.toFloat()
        vMap[writeIndex++] = orVerySecond.y.toFloat()
        vMap[writeIndex++] = -fy
        vMap[writeIndex++] = fx
        vMap[writeIndex++] = veryFirst.x.toFloat()
        vMap[writeIndex++] = veryFirst.y.toFloat()
        vMap[writeIndex++] = -fy
        vMap[writeIndex++] = fx
        vMap[writeIndex++] = veryFirst.x.toFloat()
        vMap[writeIndex++] = veryFirst.y.toFloat()
        vMap[writeIndex++] = fy
        vMap[writeIndex++] = -fx
        vMap[writeIndex++] = orVerySecond.x.toFloat()
        vMap[writeIndex++] = orVerySecond.y.toFloat()
        vMap[writeIndex++] = -fy
        vMap[writeIndex++] = fx
        vMap[writeIndex++] = veryFirst.x.toFloat()
        vMap[writeIndex++] = veryFirst.y.toFloat()
        vMap[writeIndex++] = fy
        vMap[writeIndex++] = -fx
        vMap[writeIndex++] = orVerySecond.x.toFloat()
        vMap[writeIndex++] = orVerySecond.y.toFloat()
        vMap[writeIndex++] = fy
        vMap[writeIndex++] = -fx

        // Every point from index 2 onward adds a 48-float joint-plus-quad block, using the same
        // bisector rule as the outdoor builder.
        if (secondIdx + 1 <= w2.points.size - 1) {
            for (j in w2.points.indices) {
                if (j < secondIdx + 1) continue

                val prevPoint = w2.points[j - 2]
                val currPoint = w2.points[j - 1]
                val nextPoint = w2.points[j]

                val prevDx = (nextPoint.x - currPoint.x).toFloat()
                val prevDy = (nextPoint.y - currPoint.y).toFloat()
                val prevLen = sqrt(prevDy * prevDy + prevDx * prevDx)
                val n1x = prevDx / prevLen
                val n1y = prevDy / prevLen

                val currDx = (currPoint.x - prevPoint.x).toFloat()
                val currDy = (currPoint.y - prevPoint.y).toFloat()
                val currLen = sqrt(currDy * currDy + currDx * currDx)
                val n2x = currDx / currLen
                val n2y = currDy / currLen

                // Turn direction decides on which side the joint normal points
                val zeroXPoint = prevPoint.x * (nextPoint.y - currPoint.y) + nextPoint.x * (currPoint.y - prevPoint.y) + currPoint.x * (prevPoint.y - nextPoint.y)
                var normalX: Float
                var normalY: Float
                // Example: prev (0,0), curr (0,10), next (10,10) give `zeroXPoint` 100, so the
                // else branch yields the normal (-1, 1) before normalizing.
                if (zeroXPoint <= 0) {
                    normalX = n1y + n2y
                    normalY = -n1x - n2x
                } else {
                    normalX = -n1y - n2y
                    normalY = n1x + n2x
                }

                if ((-0.001 <= normalX && normalX <= 0.001) && (-0.001 <= normalY && normalY <= 0.001)) {
                    normalY = n2y
                    normalX = n2x
                }

                val normLength = sqrt(normalY * normalY + normalX * normalX)
                val unitX = normalX / normLength
                val unitY = normalY / normLength

                val cx = currPoint.x.toFloat()
                val cy = currPoint.y.toFloat()
                val nx = nextPoint.x.toFloat()
                val ny = nextPoint.y.toFloat()
                val vertices = floatArrayOf(
                    cx, cy, -n2y, n2x,
                    cx, cy, n2y, -n2x,
                    cx, cy, unitX, unitY,
                    cx, cy, n1y, -n1x,
                    cx, cy, -n1y, n1x,
                    cx, cy, unitX, unitY,
                    nx, ny, -n1y, n1x,
                    cx, cy, -n1y, n1x,
                    cx, cy, n1y, -n1x,
                    nx, ny, -n1y, n1x,
                    cx, cy, n1y, -n1x,
                    nx, ny, n1y, -n1x
                )

                vertices.copyInto(vMap, writeIndex, 0, 48)
                writeIndex += 48
            }
        }

        // The last point always closes the final color run.
        val lastIdx = w2.points.size - 1

        // Runs after `buildRouteSegments` has returned, so the `minInd = 1` below can never change
        // the returned value.
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("routeActor_color")) {
            val renderScale = asRenderer.scaleForScreen(1f)
            val mappedColor = HashMap<Int, FloatArray>()
            val mappedBorderColor = HashMap<Int, FloatArray>()
            val repositoryContent = ArrayList<ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>>()

            if (MapSession.levelData?.isReady() != true) {
                minInd = 1
                return@launch
            }

            // One pair of color buffers per level range; the runs close once the accumulated
            // distance passes that range's width times the render scale.
            for (range in MapSession.levelData!!.ranges.values) {
                val r = (range.extraWidth + range.baseWidth) * renderScale

                val squid = length * 12 * 3
                val finalRectsFlt = FloatArray(squid)
                val finalRectsFlt2 = FloatArray(squid)
                val colorSegments = ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>()

                writeIndex = 0
                segmentStart = 0
                linkIndex = 0
                weightedSum = 0.0f
                weightedDist = 0.0f
                accumDist = 0.0f

                for (index in w2.points.indices) {
                    if (index >= 1) {
                        pointIndex = index
                        val distance = route.routeGeometry?.distances?.get(index)!!
                        val prevDistance = route.routeGeometry?.distances?.get(index - 1)!!
                        segmentLength = (distance - prevDistance).toFloat()

                        while (index > route.links?.get(linkIndex)?.endIdx!!) {
                            linkIndex++
                        }
                        weight = route.links?.get(linkIndex)?.weight!!

                        if (weight != 0.0f) {
                            weightedSum = segmentLength * weight + weightedSum
                            weightedDist += segmentLength
                        }
                        accumDist += segmentLength

                        // Close the color segment once it is wider than the level width
                        if (r < accumDist || pointIndex == lastIdx) {
                            var colorIdx = if (weightedSum != 0.0f && weightedDist != 0.0f) (weightedSum / weightedDist).toInt() else 0
                            // Runs that end on a point listed in `skipIndices` (found at a
                            // position above zero) get color index -1, which marks this floor's
                            // hidden stretches through the color mapping.
                            if (skipIndices.indexOfKey(index) > 0) colorIdx = -1

                            // Indoor routes are never treated as alternatives when colors are
                            // chosen.
                            val partialID = KNMapRouteTheme.GLToColor.matchedType(colorIdx, false)

                            if (mappedColor.containsKey(partialID)) {
                                mappedColor[partialID]?.copyInto(mRGB, 0, 0, mRGB.size)
                                mappedBorderColor[partialID]?.copyInto(tRGB, 0, 0, tRGB.size)
                            } else {
                                mappedColor[partialID] = localThemeRef?.glColorInfo?.findColorArray(partialID, false, false)
                                    ?: getColorTheme.getColor(ColorType.resolve(colorIdx, DrawLineType.FILL_COLOR, asRenderer.cameraMoving, false), false)
                                mappedColor[partialID]?.copyInto(mRGB, 0, 0, mRGB.size)
                                mappedBorderColor[partialID] = localThemeRef?.glColorInfo?.findColorArray(partialID + 1, true, false)
                                    ?: getColorTheme.getColor(ColorType.resolve(colorIdx, DrawLineType.BORDER_COLOR, asRenderer.cameraMoving, false), false)
                                mappedBorderColor[partialID]?.copyInto(tRGB, 0, 0, tRGB.size)
                            }

                            if (!colorSegments.containsKey(partialID)) {
                                colorSegments[partialID] = ArrayList()
                            }

                            // Segment 0 gets 6 RGB slots and each later segment 12, which matches
                            // the vertex counts in `vMap`.
                            for (tempSpot_ind in segmentStart until pointIndex) {
                                // The first segment has no joint, so it carries 6 instead of 12 vertices
                                if (tempSpot_ind == 0) {
                                    for (aspect in 0 until 6) {
                                        mRGB.copyInto(finalRectsFlt, writeIndex, 0, 3)
                                        tRGB.copyInto(finalRectsFlt2, writeIndex, 0, 3)
                                        colorSegments[partialID]?.add(Pair(writeIndex, writeIndex + 3))
                                        writeIndex += 3
                                    }
                                } else {
                                    for (aspect in 0 until 12) {
                                        mRGB.copyInto(finalRectsFlt, writeIndex, 0, 3)
                                        tRGB.copyInto(finalRectsFlt2, writeIndex, 0, 3)
                                        colorSegments[partialID]?.add(Pair(writeIndex, writeIndex + 3))
                                        writeIndex += 3
                                    }
                                }
                            }

                            segmentStart = pointIndex
                            weightedSum = 0.0f
                            weightedDist = 0.0f
                            accumDist = 0.0f
                        }
                    }
                }

                repositoryContent.add(colorSegments)
                arrowList.add(finalRectsFlt2)
                vList.add(finalRectsFlt)
            }

            // The inner maps are created on demand, so several floors of one parking share an
            // outer entry.
            synchronized(asRenderer) {
                if (asRenderer.routeController.segmentMap[floor_key_full] == null) {
                    asRenderer.routeController.segmentMap[floor_key_full] = HashMap()
                }
                if (asRenderer.routeController.cachedLines[floor_key_full] == null) {
                    asRenderer.routeController.cachedLines[floor_key_full] = HashMap()
                }
                if (asRenderer.routeController.cachedArrows[floor_key_full] == null) {
                    asRenderer.routeController.cachedArrows[floor_key_full] = HashMap()
                }
                asRenderer.routeController.segmentMap[floor_key_full]?.put(floor_key_conversion, repositoryContent)
                asRenderer.routeController.cachedLines[floor_key_full]?.put(floor_key_conversion, vList)
                asRenderer.routeController.cachedArrows[floor_key_full]?.put(floor_key_conversion, arrowList)
            }

            asRenderer.requestRedraw()
        }
        // Added for every floor built, so a route that spans several floors appears once per
        // floor.
        asRenderer.routeController.routeListCopy.add(route)
        if (asRenderer.routeController.floatArrayMap[floor_key_full] == null) {
            asRenderer.routeController.floatArrayMap[floor_key_full] = HashMap()
        }
        // The geometry is stored synchronously; readers can find it before the matching color
        // buffers exist.
        asRenderer.routeController.floatArrayMap[floor_key_full]!![floor_key_conversion] = vMap
    }
    // Returns -1 for a route that was built, since the coroutine has not been awaited.
    return minInd
}
