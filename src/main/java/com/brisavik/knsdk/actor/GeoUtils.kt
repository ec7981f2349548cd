/*
 * Plane geometry on the SDK's KATEC coordinates (metres): distances, headings in degrees (0 is
 * north, clockwise, 0..359), signed heading differences (-180..180), and tests of points and
 * bounding boxes.
 */
package com.brisavik.knsdk.actor

import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.route.LinkShape
import kotlin.math.atan2
import kotlin.math.sqrt

object GeoUtils {
    /** The nearest point to a position on a polyline, and the index of the segment's first point. */
    class GeometryMatch(val polyIdx: Int, val point: IntPoint)

    /** Matches [pos] to the nearest point of the segments of [polyline] between its points [from] and [to]. */
    fun matchPointToGeometry(pos: IntPoint, polyline: com.brisavik.knsdk.trip.kntrip.knroute.KNPolyline, from: Int, to: Int): GeometryMatch {
        var best = GeometryMatch(from, polyline.points[from])
        var bestDistance = Double.MAX_VALUE
        for (i in from until minOf(to, polyline.count - 1)) {
            val a = polyline.points[i]
            val b = polyline.points[i + 1]
            val dx = (b.x - a.x).toDouble()
            val dy = (b.y - a.y).toDouble()
            val lengthSq = dx * dx + dy * dy
            val t = if (lengthSq == 0.0) 0.0 else (((pos.x - a.x) * dx + (pos.y - a.y) * dy) / lengthSq).coerceIn(0.0, 1.0)
            val point = IntPoint((a.x + t * dx).toInt(), (a.y + t * dy).toInt())
            val d = distance(pos, point)
            if (d < bestDistance) {
                bestDistance = d
                best = GeometryMatch(i, point)
            }
        }
        return best
    }

    /** A link shape of size points, all at (0, 0) until filled. */
    fun newObjectArray(size: Int) = LinkShape(size)

    /** sin of 0..179 degrees, times 1024. */
    val sinTable = IntArray(180) { Math.round(Math.sin(Math.toRadians(it.toDouble())) * 1024).toInt() }

    fun distance(x1: Int, y1: Int, x2: Int, y2: Int): Double = distance(x1.toDouble(), y1.toDouble(), x2.toDouble(), y2.toDouble())

    fun distance(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        val dx = x2 - x1
        val dy = y2 - y1
        return sqrt(dx * dx + dy * dy)
    }

    fun distance(p1: IntPoint, p2: IntPoint): Double = distance(p1.x, p1.y, p2.x, p2.y)

    fun distance(p1: DoublePoint, p2: DoublePoint): Double = distance(p1.x, p1.y, p2.x, p2.y)

    fun intDistance(p1: IntPoint, p2: IntPoint): Double = distance(p1, p2)

    /** Heading from p1 to p2 in whole degrees, 0..359. */
    fun angle(p1: IntPoint, p2: IntPoint): Int = toHeading(atan2((p2.x - p1.x).toDouble(), (p2.y - p1.y).toDouble()).toFloat())

    fun direction(p1: IntPoint, p2: IntPoint): Int = angle(p1, p2)

    /** A heading in degrees 0..359 from an atan2(dx, dy) in radians. */
    fun toHeading(radian: Float): Int = (Math.toDegrees(radian.toDouble()).toInt() + 360) % 360

    fun radianToAngle(radian: Double): Int = toHeading(radian.toFloat())

    fun radianToAngle(radian: Float): Int = toHeading(radian)

    fun distanceXY(x1: Number, y1: Number, x2: Number, y2: Number): Double = distance(x1.toDouble(), y1.toDouble(), x2.toDouble(), y2.toDouble())

    /** Signed difference b - a of two headings, in -180..180. */
    fun angleDiff(a: Int, b: Int): Int {
        var d = (b - a) % 360
        if (d > 180) d -= 360
        if (d < -180) d += 360
        return d
    }

    fun angleDifference(a: Int, b: Int): Int = angleDiff(a, b)

    /** Heading of a link segment from p1 to p2 (as angle); the link tree compares these with angleDiff. */
    fun heading(p1: IntPoint, p2: IntPoint): Short = angle(p1, p2).toShort()

    /** How far two link headings agree: the cosine of their difference (1 straight on, -1 reversed). */
    fun angleDiff(a: Short, b: Short): Double = Math.cos(Math.toRadians((b - a).toDouble()))

    fun isSamePos(p1: DoublePoint, p2: DoublePoint): Boolean = p1.x == p2.x && p1.y == p2.y

    fun isSamePoint(p1: DoublePoint, p2: DoublePoint): Boolean = isSamePos(p1, p2)

    fun pointOf(x: Int, y: Int): IntPoint = IntPoint(x, y)

    fun contains(mbr: MBR, p: IntPoint): Boolean = mbr.containsPos(p)

    /** Whether the two boxes overlap; neither is changed (MBR.intersect clamps its receiver, so it works on a copy). */
    fun intersects(a: MBR, b: MBR): Boolean = MBR(a).intersect(b)

    fun isInMbr(p: FloatPoint, mbr: MBR): Boolean =
        p.x >= mbr.min.x && p.x <= mbr.max.x && p.y >= mbr.min.y && p.y <= mbr.max.y
}
