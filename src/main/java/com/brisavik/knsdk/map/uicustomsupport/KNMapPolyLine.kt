/*
 * Represents a two-point line segment from position to destinationPoint as a KNGeometryObject.
 * Creator builds it, and init copies both endpoints, records them as the last applied state,
 * builds coords and points, and applies the change. updateInfo compares the current endpoints with
 * the last applied ones and rebuilds and reapplies only when one differs. getMBR takes its box
 * from the two built points.
 */
package com.brisavik.knsdk.map.uicustomsupport

import android.graphics.RectF
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.map.uicustomsupport.base.KNGeometryObject
import com.brisavik.knsdk.map.uicustomsupport.base.LineStyleInfo
import java.util.Collections

class KNMapPolyLine private constructor(
    lineInfo: LineStyleInfo,
    sourcePoint: FloatPoint,
    destinationPoint: FloatPoint,
    objectId: Int
) : KNGeometryObject(lineInfo) {

    var destinationPoint: FloatPoint = FloatPoint(destinationPoint.x, destinationPoint.y)
    /**
     * Both start at (-1,-1) and init replaces them with the constructor endpoints, so an
     * updateInfo call with no movement does nothing.
     */
    private var lastPosition: FloatPoint = FloatPoint(-1f, -1f)
    private var lastDestination: FloatPoint = FloatPoint(-1f, -1f)

    init {
        position = FloatPoint(sourcePoint.x, sourcePoint.y)
        lastPosition = FloatPoint(sourcePoint.x, sourcePoint.y)
        lastDestination = FloatPoint(destinationPoint.x, destinationPoint.y)
        id = objectId
        buildLine()
        applyObjectChange()
    }

    fun buildLine() {
        // A negative coordinate on either end skips the rebuild and keeps the previous coords and
        // points.
        if (position.x >= 0f && position.y >= 0f && destinationPoint.x >= 0f && destinationPoint.y >= 0f) {
            points.clear()

            val x1 = position.x - offsetPoint
            val y1 = position.y - offsetPoint

            val x2 = destinationPoint.x - offsetPoint
            val y2 = destinationPoint.y - offsetPoint

            // For source (10,20), destination (30,40) and offset 0, coords are [10,20,30,40] and
            // points are (10,20),(30,40).
            coords = floatArrayOf(x1, y1, x2, y2)

            var pointIdx = 0
            // Walks coords two floats at a time; the array built above always has an even length.
            while (pointIdx < coords.size) {
                points.add(
                    FloatPoint(
                        coords.get(pointIdx),
                        coords.get(pointIdx + 1)
                    )
                )
                pointIdx += 2
            }
        }
    }

    override fun getMBR(scale: Float, screenSize: RectF): MBR {
        return if (points.isEmpty()) {
            super.getMBR(scale, screenSize)
        } else {
            // The sorts reorder points in place; each corner takes the smallest or largest x and y
            // over all points separately.
            Collections.sort(points, minOffsetComparator)
            val minLang = FloatPoint(points.minOf { it.x }, points.minOf { it.y })

            Collections.sort(points, maxOffsetComparator)
            val maxLang = FloatPoint(points.maxOf { it.x }, points.maxOf { it.y })

            MBR(IntPoint(minLang), IntPoint(maxLang))
        }
    }

    override fun updateInfo() {
        if (position.x != lastPosition.x || position.y != lastPosition.y || destinationPoint.x != lastDestination.x || destinationPoint.y != lastDestination.y) {
            // The counter climbs to 500 and then wraps to 0 on the next change.
            if (mUpdateCount.get() < 500) {
                mUpdateCount.getAndIncrement()
            } else {
                mUpdateCount.set(0)
            }

            /**
             * 최종 변화 포인트 업데이트
             */
            lastPosition = FloatPoint(position.x, position.y)
            lastDestination = FloatPoint(destinationPoint.x, destinationPoint.y)

            buildLine()

            applyObjectChange()
        }
    }

    companion object Creator {
        fun initKNMapUserLineObject(lineStyleInfo: LineStyleInfo, source: FloatPoint, destination: FloatPoint, id: Int): KNMapPolyLine {
            return KNMapPolyLine(
                lineStyleInfo,
                source,
                destination,
                id
            )
        }
    }
}
