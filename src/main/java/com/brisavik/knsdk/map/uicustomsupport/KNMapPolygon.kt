/*
 * Draws an axis-aligned rectangle outline centered on position as a KNGeometryObject. Creator
 * passes only a width and height, and init stores the center and id, builds the outline through
 * refreshPoints and applies the change. buildRect turns the current size and position into four
 * edge segments in coords and points. updateInfo compares position and size with values captured
 * at construction and then rebuilds and reapplies. getMBR takes its bounding box from the built
 * points.
 */
package com.brisavik.knsdk.map.uicustomsupport

import android.graphics.RectF
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.map.uicustomsupport.base.KNGeometryObject
import com.brisavik.knsdk.map.uicustomsupport.base.LineStyleInfo
import java.util.Collections

class KNMapPolygon private constructor(
    rectInfo: LineStyleInfo,
    rect: RectF,
    centerPoint: FloatPoint,
    objectId:Int
) : KNGeometryObject(rectInfo) {

    /**
     * Only width and height of currRect are read; buildRect centers the box on position, not on
     * the rect's own left and top.
     */
    private val currRect: RectF = RectF(rect.left, rect.top, rect.right, rect.bottom)
    private val lastRect: RectF = RectF(rect.left, rect.top, rect.right, rect.bottom)

    /**
     * A copy of the center the outline was last built around, used by updateInfo to detect movement.
     */
    private var centerPoint: FloatPoint = FloatPoint(centerPoint.x, centerPoint.y)

    init {
        position = centerPoint
        id = objectId
        // refreshPoints only delegates to buildRect, so the outline exists before
        // applyObjectChange runs.
        refreshPoints()
        applyObjectChange()
    }

    /**
     * Rebuild rect shape around the current position.
     */
    fun buildRect() {
        // A negative center coordinate or a zero width or height leaves the previous coords and
        // points untouched.
        if (position.x >= 0f && position.y >= 0f && currRect.width() > 0f && currRect.height() > 0f) {
            points.clear()

            val halfWidth = currRect.width()/2f
            val halfHeight = currRect.height()/2f

            // The eight pairs form four segments, each a start and an end: the left edge from min
            // y to max y, the max-y edge left to right, the right edge back to min y, then the
            // min-y edge back to the left, so every corner appears twice.
            val x1 = position.x - offsetPoint - halfWidth
            val y1 = position.y - offsetPoint - halfHeight

            val x2 = position.x - offsetPoint - halfWidth
            val y2 = position.y - offsetPoint + halfHeight

            val x3 = position.x - offsetPoint - halfWidth
            val y3 = position.y - offsetPoint + halfHeight

            val x4 = position.x - offsetPoint + halfWidth
            val y4 = position.y - offsetPoint + halfHeight

            val x5 = position.x - offsetPoint + halfWidth
            val y5 = position.y - offsetPoint + halfHeight

            val x6 = position.x - offsetPoint + halfWidth
            val y6 = position.y - offsetPoint - halfHeight

            val x7 = position.x - offsetPoint + halfWidth
            val y7 = position.y - offsetPoint - halfHeight

            val x8 = position.x - offsetPoint - halfWidth
            val y8 = position.y - offsetPoint - halfHeight

            // This gives 16 floats and 8 points. For example, width 100, height 40, position
            // (200,300) and offset 0 give x spanning 150..250 and y spanning 280..320.
            coords = floatArrayOf(x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, x6, y6, x7, y7, x8, y8)

            var pointIdx = 0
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

    /**
     * Rebuild rect shape.
     */
    fun refreshPoints() {
        buildRect()
    }

    /**
     * Returns MBR class., calculate this area. (override)
     * @param [scale] used only when there are no points.
     * @param [screenSize] used only when there are no points.
     */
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

    /**
     * 렉틀 포인트 업데이트 체크 (업데이트 사용자 레이어에 적용해야함. 아래 코드에서 처리).
     */
    override fun updateInfo() {
        // Movement is judged against the center of the last rebuild and size against lastRect.
        if (position.x != centerPoint.x || position.y != centerPoint.y || (currRect.left != lastRect.left || currRect.right != lastRect.right || currRect.top != lastRect.top || currRect.bottom != lastRect.bottom)) {
            // The counter climbs to 500 and then wraps to 0 on the next change.
            if (mUpdateCount.get() < 500) {
                mUpdateCount.getAndIncrement()
            } else {
                mUpdateCount.set(0)
            }

            buildRect()
            centerPoint = FloatPoint(position.x, position.y)

            applyObjectChange()
        }
    }

    companion object Creator {
        fun initKNMapUserRectObject(lineStyleInfo: LineStyleInfo, width:Float, height:Float, centerPoint: FloatPoint, id:Int): KNMapPolygon {
            return KNMapPolygon(
                lineStyleInfo,
                RectF(0f, 0f, width, height),
                centerPoint,
                id
            )
        }
    }
}
