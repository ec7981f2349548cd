/*
 * Ear-clipping triangulation of a polygon. Holes are joined to the outline by a bridge from each
 * hole's rightmost point to the nearest outline point, and the joined ring is clipped as one.
 * Vertices keep the order outline, then holes; a ring that cannot be clipped gives false.
 */
package com.brisavik.knsdk.map.uicustomsupport.utils

import com.brisavik.knsdk.common.util.FloatPoint

/**
 * Splits an outline ring, with optional holes, into triangles whose indices point into the
 * outline's points followed by each hole's points. The outline is turned counter-clockwise and
 * each hole clockwise, each hole is spliced into the outline by a bridge, and ears are cut until
 * three vertices remain. area is written only on success.
 */
object KNPolyTriangulation {
    fun triangulateECSingle(polygon: KNPolygonForTriangulation, area: KNPolygonSpecifiedArea): Boolean =
        triangulateEC(listOf(polygon), area)

    fun triangulateEC(polygons: List<KNPolygonForTriangulation>, area: KNPolygonSpecifiedArea): Boolean {
        // Only the first non-hole ring is the outline; later non-hole rings are ignored, and holes
        // under three points are skipped below.
        val outline = polygons.firstOrNull { !it.isHole } ?: return false
        if (outline.points.size < 3) return false
        val vertices = ArrayList<FloatPoint>(outline.points)
        var ring = orient(vertices.indices.toMutableList(), vertices, counterClockwise = true)
        for (hole in polygons.filter { it.isHole && it.points.size >= 3 }) {
            val start = vertices.size
            vertices.addAll(hole.points)
            val holeRing = orient((start until vertices.size).toMutableList(), vertices, counterClockwise = false)
            val h = holeRing.indices.maxBy { vertices[holeRing[it]].x }
            val o = ring.indices.minBy { dist2(vertices[ring[it]], vertices[holeRing[h]]) }
            // The hole is walked all the way round back to its start and the outline point is
            // repeated, so the bridge appears twice: ring [0,1,2,3] with o = 1 and hole [4,5,6]
            // with h = 0 gives [0,1,4,5,6,4,1,2,3].
            val joined = ring.subList(0, o + 1).toMutableList()
            for (k in 0..holeRing.size) joined.add(holeRing[(h + k) % holeRing.size])
            joined.addAll(ring.subList(o, ring.size))
            ring = joined
        }
        val indices = ArrayList<Int>()
        var guard = ring.size * ring.size
        while (ring.size > 3 && guard-- > 0) {
            val n = ring.size
            // Each cut emits the triangle previous, ear, next and removes the ear; a ring with no
            // ear left fails the whole call.
            val ear = (0 until n).firstOrNull { i -> isEar(ring, i, vertices) } ?: return false
            indices.add(ring[(ear + n - 1) % n]); indices.add(ring[ear]); indices.add(ring[(ear + 1) % n])
            ring.removeAt(ear)
        }
        if (ring.size != 3) return false
        indices.addAll(ring)
        area.verticeBuffer = FloatArray(vertices.size * 2) { if (it % 2 == 0) vertices[it / 2].x else vertices[it / 2].y }
        area.indecies = indices.toIntArray()
        return true
    }

    private fun orient(ring: MutableList<Int>, v: List<FloatPoint>, counterClockwise: Boolean): MutableList<Int> {
        var sum = 0f
        for (i in ring.indices) {
            val a = v[ring[i]]; val b = v[ring[(i + 1) % ring.size]]
            sum += a.x * b.y - b.x * a.y
        }
        // The doubled signed area is positive for a counter-clockwise ring with y up:
        // (0,0),(1,0),(1,1),(0,1) sums to 2 and is kept.
        if ((sum > 0) != counterClockwise) ring.reverse()
        return ring
    }

    private fun cross(a: FloatPoint, b: FloatPoint, c: FloatPoint) = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)

    private fun dist2(a: FloatPoint, b: FloatPoint) = (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y)

    private fun isEar(ring: List<Int>, i: Int, v: List<FloatPoint>): Boolean {
        val n = ring.size
        val a = v[ring[(i + n - 1) % n]]; val b = v[ring[i]]; val c = v[ring[(i + 1) % n]]
        if (cross(a, b, c) <= 0f) return false
        for (k in 0 until n) {
            val p = v[ring[k]]
            // Points equal by value to a corner are skipped, so the repeated bridge vertices do
            // not block their own ears.
            if (p == a || p == b || p == c) continue
            // Edges count as inside, so a point lying on the candidate triangle's edge also
            // rejects it.
            if (cross(a, b, p) >= 0f && cross(b, c, p) >= 0f && cross(c, a, p) >= 0f) return false
        }
        return true
    }
}
