/*
 * Draws an arbitrary polygon from a caller-supplied point list as a KNGeometryObject. Init uses
 * the first point as position and builds the outline from the remaining points through
 * refreshPoints, then applies the change. hasPointChanged compares the point list with a stored
 * list, and updateInfo rebuilds and reapplies only when it reports a difference. getMBR takes its
 * bounding box from the built points, as the other shapes do.
 */
package com.brisavik.knsdk.map.uicustomsupport

import android.graphics.RectF
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.map.uicustomsupport.base.KNGeometryObject
import com.brisavik.knsdk.map.uicustomsupport.base.LineStyleInfo
import java.util.ArrayList
import java.util.Collections

class KNMapPolygons private constructor(
    polygonsInfo: LineStyleInfo,
    polygonPoint: List<FloatPoint>,
    objectId:Int
) : KNGeometryObject(polygonsInfo) {

    val polygonPoints: List<FloatPoint> = polygonPoint
    private var lastPolygonPoints: List<FloatPoint> = polygonPoint.map { FloatPoint(it.x, it.y) }

    init {
        if (polygonPoint.isNotEmpty()) {
            // With an empty list, position keeps whatever the base class holds.
            position = polygonPoint.first()
        }
        id = objectId
        refreshPoints()
        applyObjectChange()
    }

    fun hasPointChanged(): Boolean {
        // A size mismatch counts as a change and also keeps get(pIdx) below within bounds.
        return if(polygonPoints.size != lastPolygonPoints.size) {
            true
        } else {
            var hasChanged = false

            polygonPoints.forEachIndexed { pIdx, pointModel ->
                if (pointModel.x != lastPolygonPoints.get(pIdx).x || pointModel.y != lastPolygonPoints.get(pIdx).y) {
                    hasChanged = true
                    // return@forEachIndexed ends only the current lambda call; the loop keeps
                    // comparing, but hasChanged stays true.
                    return@forEachIndexed
                }
            }

            hasChanged
        }
    }

    /**
     * Rebuild polygon shape.
     */
    fun buildPolygon() {
        // At least three points are required because the first one is taken as position and left
        // out, leaving two or more outline points.
        if (polygonPoints.isNotEmpty() && polygonPoints.size > 2) {
            val polygonCoords = ArrayList<Float>()

            // For input (0,0),(10,0),(10,10),(0,10) and offset 0, coords become [10,0,10,10,0,10].
            polygonPoints.forEachIndexed { pointIndex, point ->
                if (pointIndex > 0) {// 첫번째 인덱스의 좌표는 position(중심점)으로 사용.
                    // offset 좌표 추가
                    polygonCoords.add((point.x - offsetPoint))
                    polygonCoords.add((point.y - offsetPoint))
                }
            }

            // coords is replaced as a whole with the shifted outline.
            coords = polygonCoords.toFloatArray()

            points.clear()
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
     * 좌표 업데이트
     */
    fun refreshPoints() {
        buildPolygon()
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
            Collections.sort(points, minOffsetComparator)
            val minLang = FloatPoint(points.minOf { it.x }, points.minOf { it.y })

            Collections.sort(points, maxOffsetComparator)
            val maxLang = FloatPoint(points.maxOf { it.x }, points.maxOf { it.y })

            MBR(IntPoint(minLang), IntPoint(maxLang))
        }
    }

    /**
     * Polygons point 체크 (업데이트 사용자 레이어에 적용해야함. 아래 코드에서 처리).
     */
    override fun updateInfo() {
        // Unlike the other shapes, this path does not advance mUpdateCount.
        if (hasPointChanged()) {
            lastPolygonPoints = polygonPoints.map { FloatPoint(it.x, it.y) }
            buildPolygon()

            applyObjectChange()
        }
    }

    companion object Creator {
        /**
         * Despite its name, this creator builds a KNMapPolygons from a point list.
         */
        fun initKNMapUserRectObject(lineStyleInfo: LineStyleInfo, points: List<FloatPoint>, id:Int): KNMapPolygons {
            return KNMapPolygons(
                lineStyleInfo,
                points,
                id
            )
        }
    }
}
