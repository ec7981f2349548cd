/*
 * Plane coordinates the library measures in: KATEC, a transverse Mercator projection on the
 * Bessel ellipsoid (origin 38N 128E, scale 0.9999, false easting 400 000 m, false northing
 * 600 000 m), so distances between points are in metres. PointD holds x (easting or longitude) and
 * y (northing or latitude); PolygonDetector tells whether a point lies inside a polygon.
 */
package com.brisavik.location.library.datalayer.repository.location.utils.extension

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

data class PointD(var x: Double, var y: Double)

object KNKATEC {
    private const val A = 6377397.155
    private const val F = 1 / 299.1528128
    private const val K0 = 0.9999
    private const val FALSE_EASTING = 400000.0
    private const val FALSE_NORTHING = 600000.0
    private val LAT0 = Math.toRadians(38.0)
    private val LON0 = Math.toRadians(128.0)
    private val E2 = 2 * F - F * F
    private val EP2 = E2 / (1 - E2)

    private fun meridian(phi: Double): Double {
        val e4 = E2 * E2
        val e6 = e4 * E2
        return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi -
                (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * sin(2 * phi) +
                (15 * e4 / 256 + 45 * e6 / 1024) * sin(4 * phi) - (35 * e6 / 3072) * sin(6 * phi))
    }

    @JvmStatic
    fun WGS84ToKATEC(longitude: Double, latitude: Double): PointD {
        val phi = Math.toRadians(latitude)
        val n = A / sqrt(1 - E2 * sin(phi).pow(2))
        val t = tan(phi).pow(2)
        val c = EP2 * cos(phi).pow(2)
        val a = (Math.toRadians(longitude) - LON0) * cos(phi)
        val x = FALSE_EASTING + K0 * n * (a + (1 - t + c) * a.pow(3) / 6 +
                (5 - 18 * t + t * t + 72 * c - 58 * EP2) * a.pow(5) / 120)
        val y = FALSE_NORTHING + K0 * (meridian(phi) - meridian(LAT0) + n * tan(phi) *
                (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * a.pow(4) / 24 +
                        (61 - 58 * t + t * t + 600 * c - 330 * EP2) * a.pow(6) / 720))
        return PointD(x, y)
    }

    /** Returns longitude as x and latitude as y. */
    @JvmStatic
    fun KATECToWGS84(x: Double, y: Double): PointD {
        val m1 = meridian(LAT0) + (y - FALSE_NORTHING) / K0
        val e4 = E2 * E2
        val mu = m1 / (A * (1 - E2 / 4 - 3 * e4 / 64 - 5 * e4 * E2 / 256))
        val e1 = (1 - sqrt(1 - E2)) / (1 + sqrt(1 - E2))
        val phi1 = mu + (3 * e1 / 2 - 27 * e1.pow(3) / 32) * sin(2 * mu) +
                (21 * e1 * e1 / 16 - 55 * e1.pow(4) / 32) * sin(4 * mu) +
                (151 * e1.pow(3) / 96) * sin(6 * mu) + (1097 * e1.pow(4) / 512) * sin(8 * mu)
        val c1 = EP2 * cos(phi1).pow(2)
        val t1 = tan(phi1).pow(2)
        val n1 = A / sqrt(1 - E2 * sin(phi1).pow(2))
        val r1 = A * (1 - E2) / (1 - E2 * sin(phi1).pow(2)).pow(1.5)
        val d = (x - FALSE_EASTING) / (n1 * K0)
        val phi = phi1 - (n1 * tan(phi1) / r1) * (d * d / 2 -
                (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * d.pow(4) / 24 +
                (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * d.pow(6) / 720)
        val lambda = LON0 + (d - (1 + 2 * t1 + c1) * d.pow(3) / 6 +
                (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * d.pow(5) / 120) / cos(phi1)
        return PointD(Math.toDegrees(lambda), Math.toDegrees(phi))
    }
}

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
