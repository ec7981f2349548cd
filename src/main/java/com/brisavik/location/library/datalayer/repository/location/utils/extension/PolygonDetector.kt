/*
 * Points of the library's plane (KATEC metres, or longitude/latitude) and the point-in-polygon
 * test that finds the parking zone a location lies in.
 */
package com.brisavik.location.library.datalayer.repository.location.utils.extension

import com.brisavik.knsdk.common.util.DoublePoint

typealias PointD = DoublePoint

object PolygonDetector {
    /** Ray casting: counts the polygon edges that a ray from the point to +x crosses. */
    @JvmStatic
    fun isPointInsidePolygon(point: PointD, polygon: List<PointD>?): Boolean {
        if (polygon == null || polygon.size < 3) return false
        var inside = false
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val pi = polygon[i]
            val pj = polygon[j]
            if ((pi.y > point.y) != (pj.y > point.y) &&
                point.x < (pj.x - pi.x) * (point.y - pi.y) / (pj.y - pi.y) + pi.x) {
                inside = !inside
            }
            j = i
        }
        return inside
    }
}
