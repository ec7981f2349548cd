/*
 * Builds a circle outline as screen points on top of KNGeometryObject, which supplies position,
 * id, points, coords, offsetPoint, the update counter and the MBR comparators. Instances come only
 * from Creator, whose constructor call runs init. Init stores position and id, fills coords and
 * points through buildCircle, then calls applyObjectChange. After callers change position or
 * radius, updateInfo rebuilds the shape and applies the change again. getMBR derives the bounding
 * box from the built ring points.
 */
package com.brisavik.knsdk.map.uicustomsupport

import android.graphics.RectF
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.map.uicustomsupport.base.KNGeometryObject
import com.brisavik.knsdk.map.uicustomsupport.base.LineStyleInfo
import java.util.Collections
import kotlin.math.cos
import kotlin.math.sin

/**
 * Implements KNMapCircle anim. object class.
 * @param [_position] onscreen circle center point.
 * @param [_radius] circle radius.
 * @param [_objectId] ui object custom identifier.
 */
class KNMapPolyCircle private constructor(
    circleInfo: LineStyleInfo,
    _position: FloatPoint,
    _radius: Float,
    _objectId: Int
) : KNGeometryObject(circleInfo) {

    // #1. 최초 반지금 (한번 설정하면 변경되지 않음) (비교시에만 사용)
    private val initialRadius: Float = _radius

    // #2. 현재 반지름
    var radius: Float = _radius

    // #3. 포인트 개수
    private val pointCount: Int = 60

    // #4. 애니메이션 중심점 (최초 애니메이션 생성시) (비교시에만 사용)
    private val anchorPoint = FloatPoint(_position.x, _position.y)

    // Center and radius of the most recent rebuild, starting from the anchor values.
    private var builtX: Float = anchorPoint.x
    private var builtY: Float = anchorPoint.y
    private var builtRadius: Float = initialRadius

    init {
        position = _position
        id = _objectId
        // buildCircle runs before applyObjectChange so that the change is applied with coords and
        // points already filled.
        buildCircle()
        applyObjectChange()
    }

    /**
     * Rebuild circle shape. (Just in circle shape).
     * The first coordinate pair is the center, followed by the points on the circle.
     */
    fun buildCircle() {
        // A negative position coordinate or a zero or negative radius leaves points and coords as
        // they were.
        if (position.x >= 0 && position.y >= 0 && radius > 0) {
            points.clear()

            // The array holds 120 floats: one center pair plus 59 ring pairs, which fills it
            // exactly (2 + 59 * 2).
            val buildPoints = FloatArray(pointCount * 2)
            coords = buildPoints

            // Every coordinate is shifted by offsetPoint, the same shift the other shapes apply.
            buildPoints[0] = position.x - offsetPoint
            buildPoints[1] = position.y - offsetPoint

            var pointIdx = 2
            // ptIdx runs 0..58 and the angle divides by 58, so the first point sits at angle 0 and
            // the last at 2π, repeating the first and closing the ring. For center (100,100),
            // offset 0 and radius 10, index 0 gives (110,100).
            for (ptIdx in 0 until (pointCount - 1)) {
                // 탐색 포인트 각도
                val pointAngle = (ptIdx.toFloat() / (pointCount - 2)) * 2 * Math.PI
                // 해당 포인트 좌표
                buildPoints[pointIdx++] = ((position.x - offsetPoint) + (radius * cos(pointAngle))).toFloat()
                buildPoints[pointIdx++] = ((position.y - offsetPoint) + (radius * sin(pointAngle))).toFloat()
                // Only ring points go into points, so getMBR covers the ring but not the center
                // pair.
                points.add(FloatPoint(buildPoints[pointIdx - 2], buildPoints[pointIdx - 1]))
            }
        }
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
            // Both sorts reorder points in place, so after getMBR the list no longer follows ring
            // order; coords keep the drawing order.
            Collections.sort(points, minOffsetComparator)
            val minLang = FloatPoint(points.minOf { it.x }, points.minOf { it.y })

            Collections.sort(points, maxOffsetComparator)
            val maxLang = FloatPoint(points.maxOf { it.x }, points.maxOf { it.y })

            // The two corner points are converted to integer points for the MBR.
            MBR(IntPoint(minLang), IntPoint(maxLang))
        }
    }

    /**
     * 애니메이션 UI 객체 정보 업데이트 (업데이트 사용자 레이어에 적용해야함. 아래 코드에서 처리).
     */
    override fun updateInfo() {
        // The shape is rebuilt and reapplied whenever position or radius differs from the values
        // used by the most recent rebuild.
        if (position.x != builtX || position.y != builtY || radius != builtRadius) {
            // The counter climbs to 500 and then wraps to 0 on the next change, so it stays within
            // 0..500.
            if (mUpdateCount.get() < 500) {
                mUpdateCount.getAndIncrement()
            } else {
                mUpdateCount.set(0)
            }

            /**
             * 3. 좌표 갱신
             */
            buildCircle()
            builtX = position.x
            builtY = position.y
            builtRadius = radius

            /**
             * 4. 애니메이션 오브젝트 변경점 적용
             */
            applyObjectChange()
        }
    }

    companion object Creator {
        /**
         * Calls on initialize KNMapCircleObject class.
         *
         * @return [KNMapPolyCircle] KNMapCircleObject class.
         */
        fun initKNMapUserCircleObject(lineStyleInfo: LineStyleInfo, centerPoint: FloatPoint, radius: Float, id: Int): KNMapPolyCircle {
            // The constructor is private, so this is the only way to create an instance.
            return KNMapPolyCircle(
                lineStyleInfo,
                centerPoint,
                radius,
                id
            )
        }
    }
}
