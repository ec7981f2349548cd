package com.brisavik.knsdk.common.util

import com.brisavik.knsdk.actor.LineSegment
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Projects a point onto a segment: point is the foot (clamped to the segment), distance the
 * point's distance to it, edgeDistance the foot's distance to the nearer end, and kind 1 when the
 * foot falls inside the segment, 0 when it was clamped to an end.
 */
class SegmentProjector {
    var point = DoublePoint(0.0, 0.0)
    var distance = 0.0
    var edgeDistance = 0.0
    var kind = 0

    fun project(pos: DoublePoint, segment: LineSegment) {
        val dx = (segment.end.x - segment.start.x).toDouble()
        val dy = (segment.end.y - segment.start.y).toDouble()
        val lengthSq = dx * dx + dy * dy
        val t = if (lengthSq == 0.0) 0.0 else ((pos.x - segment.start.x) * dx + (pos.y - segment.start.y) * dy) / lengthSq
        kind = if (t in 0.0..1.0) 1 else 0
        val clamped = t.coerceIn(0.0, 1.0)
        point = DoublePoint(segment.start.x + dx * clamped, segment.start.y + dy * clamped)
        distance = sqrt((pos.x - point.x) * (pos.x - point.x) + (pos.y - point.y) * (pos.y - point.y))
        edgeDistance = sqrt(lengthSq) * min(clamped, 1 - clamped)
    }
}
