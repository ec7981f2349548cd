/*
 * Finds the point of a segment nearest to a given point: its distance, and on which side of the
 * segment's span the point projects (0 within it, 1 past its end, 2 before its start).
 */
package com.brisavik.knsdk.common.util

import com.brisavik.knsdk.actor.LineSegment
import kotlin.math.sqrt

class NearestPointFinder {
    var nearest = DoublePoint(0.0, 0.0)
    var distance = Double.MAX_VALUE
    var side = 0

    fun find(pos: IntPoint, segment: LineSegment) {
        val dx = (segment.end.x - segment.start.x).toDouble()
        val dy = (segment.end.y - segment.start.y).toDouble()
        val lengthSq = dx * dx + dy * dy
        val t = if (lengthSq == 0.0) 0.0 else ((pos.x - segment.start.x) * dx + (pos.y - segment.start.y) * dy) / lengthSq
        side = if (t > 1) 1 else if (t < 0) 2 else 0
        val clamped = t.coerceIn(0.0, 1.0)
        nearest = DoublePoint(segment.start.x + dx * clamped, segment.start.y + dy * clamped)
        val ex = pos.x - nearest.x
        val ey = pos.y - nearest.y
        distance = sqrt(ex * ex + ey * ey)
    }

    /** 1 when the point nearest to (px, py) on the segment a-b lies inside it, not at an end. */
    val found: Int
        get() = if (side == 0) 1 else 0

    fun update(px: Float, py: Float, ax: Int, ay: Int, bx: Int, by: Int) {
        find(IntPoint(px.toInt(), py.toInt()), LineSegment(IntPoint(ax, ay), IntPoint(bx, by)))
    }
}
