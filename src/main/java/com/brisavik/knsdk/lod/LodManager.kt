/*
 * Culls map data against the screen: the screen area is a polygon of map points (the screen's
 * corners unprojected), and a shape is visible when the two polygons meet (a corner of one inside
 * the other, or two edges crossing). A single point is visible when it lies inside the shape.
 */
package com.brisavik.knsdk.lod

import com.brisavik.knsdk.common.util.FloatPoint

class LodManager {
    fun isVisible(area: List<FloatPoint>, shape: List<FloatPoint>): Boolean = Companion.isVisible(area, shape)

    companion object {
        fun isVisible(area: List<FloatPoint>, shape: List<FloatPoint>): Boolean {
            if (area.isEmpty() || shape.isEmpty()) return false
            if (area.any { contains(shape, it) } || shape.any { contains(area, it) }) return true
            for (i in area.indices) {
                val a1 = area[i]
                val a2 = area[(i + 1) % area.size]
                for (j in shape.indices) {
                    if (crosses(a1, a2, shape[j], shape[(j + 1) % shape.size])) return true
                }
            }
            return false
        }

        /** Even-odd ray test of p against polygon (fewer than three points hold nothing). */
        private fun contains(polygon: List<FloatPoint>, p: FloatPoint): Boolean {
            if (polygon.size < 3) return false
            var inside = false
            var j = polygon.size - 1
            for (i in polygon.indices) {
                val pi = polygon[i]
                val pj = polygon[j]
                if ((pi.y > p.y) != (pj.y > p.y) && p.x < (pj.x - pi.x) * (p.y - pi.y) / (pj.y - pi.y) + pi.x) {
                    inside = !inside
                }
                j = i
            }
            return inside
        }

        private fun side(a: FloatPoint, b: FloatPoint, p: FloatPoint): Float = (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)

        private fun crosses(a1: FloatPoint, a2: FloatPoint, b1: FloatPoint, b2: FloatPoint): Boolean {
            val d1 = side(a1, a2, b1)
            val d2 = side(a1, a2, b2)
            val d3 = side(b1, b2, a1)
            val d4 = side(b1, b2, a2)
            return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))
        }
    }
}
