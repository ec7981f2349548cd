/*
 * Builds per-range route fill and border vertex buffers from a route's geometry and publishes them
 * to the renderer's route controller. For each range of the session's level data, it walks the
 * route points and accumulates a link-length weighted average over a run of points. It flushes the
 * run once the accumulated index length passes the scaled range limit or the final point is
 * reached. Each flush picks a color type, resolves fill and border colors once per type, and
 * writes the run's points into the buffers. The Ref parameters are working counters that this
 * function resets and mutates.
 */
package com.brisavik.knsdk.listener

import android.util.SparseArray
import com.brisavik.knsdk.route.LinkShape
import com.brisavik.knsdk.common.util.ColorType
import com.brisavik.knsdk.common.util.DrawLineType
import com.brisavik.knsdk.common.util.TrafficColorPicker
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

internal suspend fun RouteColorMeshBuilder(
    mapRenderer: MapRenderer,
    index: Ref.IntRef,
    textureHandle: Int,
    colorListArray: ArrayList<FloatArray>,
    borderListArray: ArrayList<FloatArray>,
    maxVertexCount: Int,
    vertexCount: Ref.IntRef,
    pointIndex: Ref.IntRef,
    linkIndex: Ref.IntRef,
    weightSumRef: Ref.FloatRef,
    totalWeightRef: Ref.FloatRef,
    currentLength: Ref.FloatRef,
    geometry: LinkShape,
    skipMap: SparseArray<Int>,
    nextPointIndex: Ref.IntRef,
    segmentVertCount: Ref.FloatRef,
    currentRoute: KNRoute,
    tempSegmentLength: Ref.FloatRef,
    finalPointIndex: Ref.IntRef,
    isSimpleRoute: Boolean,
    tempVertex: FloatArray,
    tempBorderVertex: FloatArray,
    currentTheme: KNMapRouteTheme?,
    trafficColor: TrafficColorPicker
) {
    // The scale multiplies each range's end (offset plus span) to give the flush limit; for
    // example, offset 100, span 50 and scale 2 give 300.
    val scale = mapRenderer.scaleForScreen(1f)
    val colorMap = HashMap<Int, FloatArray>()
    val borderColorMap = HashMap<Int, FloatArray>()
    // One map per range, from color type to the (start, start + 3) float offsets written into that
    // range's vertex array.
    val renderData = ArrayList<ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>>()
    val currentLevelData = MapSession.levelData
    // Level data that is missing or invalid sets index to 1 and returns before anything is built
    // or published.
    if (currentLevelData == null || !currentLevelData.isReady()) {
        index.element = 1
        return
    }
    val levelData1 = currentLevelData
    for (levelData in levelData1.ranges.values) {
        val offset = levelData.extraWidth
        val weight = levelData.baseWidth

        val posLimitOf3D = (offset + weight) * scale
        // Reserves vertexComponent floats per point; a point after the first takes 12 writes of 3
        // floats, exactly 36.
        val vertexArray = FloatArray(vertexComponent * maxVertexCount)
        val borderArray = FloatArray(vertexComponent * maxVertexCount)
        val currentRenderData: ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>> =
            ConcurrentHashMap()
        // Every range walks the whole point list from the start, so all counters, including the
        // link cursor, restart here.
        vertexCount.element = 0
        pointIndex.element = 0
        linkIndex.element = 0
        weightSumRef.element = 0.0f
        totalWeightRef.element = 0.0f
        currentLength.element = 0.0f
        val pointLength = geometry.points.size
        for (i in 0 until pointLength) {
            // Point 0 never ends a step because its length needs a predecessor, and skipped
            // indices add nothing. Point 0 is still written by the first flush, whose run starts
            // at pointIndex 0.
            if (i < 1 || skipMap.indexOfKey(i) >= 0) continue

            nextPointIndex.element = i
            // The index difference from the previous point is both the length added to
            // currentLength and the weight given to the link length.
            segmentVertCount.element =
                (currentRoute.routeGeometry?.distances?.get(i)!! - currentRoute.routeGeometry?.distances?.get(
                    i - 1
                )!!).toFloat()
            // Points ascend, so the link cursor only moves forward, stopping at the first link
            // whose endIndex covers point i.
            while (i > currentRoute.links?.get(linkIndex.element)?.endIdx!!) {
                linkIndex.element++
            }

            tempSegmentLength.element =
                currentRoute.links?.get(linkIndex.element)?.weight!!
            // Links with zero segmentLength are left out of the weighted average but still count
            // toward currentLength.
            if (tempSegmentLength.element != 0.0f) {
                weightSumRef.element += (segmentVertCount.element * tempSegmentLength.element)
                totalWeightRef.element += segmentVertCount.element
            }
            currentLength.element += segmentVertCount.element

            // Flush only once the accumulated length passes the range limit or the last point is reached
            if (!(posLimitOf3D < currentLength.element) && nextPointIndex.element != finalPointIndex.element) {
                continue
            }
            // Truncated weighted average of link lengths. For example, differences 2 and 3 on
            // links of length 10 and 20 give (20 + 60) / 5 = 16. With no weight, the value is 0.
            val weightedSum: Int =
                if (weightSumRef.element != 0.0f && totalWeightRef.element != 0.0f) {
                    (weightSumRef.element / totalWeightRef.element).toInt()
                } else {
                    0
                }

            val colorType: Int =
                if (isSimpleRoute) {
                    // Simple routes always use color type 10, whatever the weighted value.
                    10
                } else {
                    KNMapRouteTheme.GLToColor.matchedType(weightedSum, false)
                }

            // A cached color array must hold at least tempVertex.size values, because copyInto
            // copies that many from index 0.
            if (colorMap.containsKey(colorType)) {
                val lineColor =
                    colorMap[colorType]
                lineColor?.copyInto(tempVertex, 0, 0, tempVertex.size)
                val borderLineColor =
                    borderColorMap[colorType]
                borderLineColor?.copyInto(tempBorderVertex, 0, 0, tempBorderVertex.size)
            } else {
                // A theme color for the type is preferred. Otherwise, the traffic picker resolves
                // a fill color from the weighted value, camera movement and route kind.
                val lineColor = currentTheme?.glColorInfo?.findColorArray(
                    colorType, false, false
                ) ?: trafficColor.getColor(
                    ColorType.resolve(
                        weightedSum,
                        DrawLineType.FILL_COLOR,
                        mapRenderer.cameraMoving,
                        isSimpleRoute
                    ),
                    isSimpleRoute
                )

                colorMap[colorType] = lineColor
                val lineColorLocal = colorMap[colorType]
                lineColorLocal?.copyInto(tempVertex, 0, 0, tempVertex.size)
                // The border is looked up in the theme under colorType + 1 with the border flag
                // set, but it is cached under colorType.
                val borderLineColorLine =
                    currentTheme?.glColorInfo?.findColorArray(
                        colorType + 1,
                        true,
                        false
                    ) ?: trafficColor.getColor(
                        ColorType.resolve(
                            weightedSum,
                            DrawLineType.BORDER_COLOR,
                            mapRenderer.cameraMoving,
                            isSimpleRoute
                        ),
                        isSimpleRoute
                    )

                borderColorMap[colorType] = borderLineColorLine
                val borderLineColor =
                    borderColorMap[colorType]
                borderLineColor?.copyInto(tempBorderVertex, 0, 0, tempBorderVertex.size)
            }

            if (!currentRenderData.containsKey(colorType)) {
                currentRenderData[colorType] = ArrayList()
            }

            // The first point gets 6 color entries, every later point 12
            for (local in pointIndex.element until nextPointIndex.element) {

                // Each unskipped point from pointIndex up to, but not including, nextPointIndex is
                // written; nextPointIndex itself opens the next run.
                if (skipMap.indexOfKey(local) >= 0) continue
                if (local == 0) {
                    for (step in 0 until 6) {
                        // Only the first three color components are copied, at the same offset in
                        // both arrays, so the fill and border buffers stay aligned.
                        tempVertex.copyInto(
                            vertexArray, vertexCount.element, 0, 3
                        )
                        tempBorderVertex.copyInto(
                            borderArray, vertexCount.element, 0, 3
                        )
                        currentRenderData[colorType]?.add(
                            Pair(
                                vertexCount.element,
                                vertexCount.element + 3
                            )
                        )
                        vertexCount.element += 3
                    }
                } else {
                    // Later points take 12 writes, advancing vertexCount by 36; point 0 takes 6
                    // writes, or 18 floats.
                    for (step in 0 until 12) {
                        tempVertex.copyInto(
                            vertexArray, vertexCount.element, 0, 3
                        )
                        tempBorderVertex.copyInto(
                            borderArray, vertexCount.element, 0, 3
                        )
                        currentRenderData[colorType]?.add(
                            Pair(
                                vertexCount.element,
                                vertexCount.element + 3
                            )
                        )
                        vertexCount.element += 3
                    }
                }
            }
            // Clearing the accumulators starts the next run empty from the flushed point.
            pointIndex.element = nextPointIndex.element
            weightSumRef.element = 0.0f
            totalWeightRef.element = 0.0f
            currentLength.element = 0.0f
        }
        // Each of the three lists gets one entry per range, appended in range order.
        renderData.add(currentRenderData)
        borderListArray.add(borderArray)
        colorListArray.add(vertexArray)
    }

    // Results replace any earlier entries for textureHandle, and a redraw is requested only after
    // all three are stored.
    mapRenderer.routeController.subIndoorMap[textureHandle] = renderData
    mapRenderer.routeController.indexedVertices[textureHandle] = colorListArray
    mapRenderer.routeController.borderVertexMap[textureHandle] = borderListArray
    mapRenderer.requestRedraw()
}

/**
 * Floats reserved per point in each range's vertex and border arrays.
 */
private val vertexComponent = 36
