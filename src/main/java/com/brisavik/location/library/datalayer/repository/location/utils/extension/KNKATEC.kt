/*
 * Conversion between WGS84 longitude/latitude and KATEC metres: a datum shift to the Bessel
 * ellipsoid (Tokyo datum as used in Korea) through earth-centred coordinates, then a transverse
 * Mercator projection with origin 38N 128E, scale 0.9999 and false origin (400000, 600000).
 * Points are (x, y): (longitude, latitude) for WGS84, (easting, northing) for KATEC.
 */
package com.brisavik.location.library.datalayer.repository.location.utils.extension

import com.brisavik.knsdk.common.util.DoublePoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object KNKATEC {
    private const val WGS_A = 6378137.0
    private const val WGS_F = 1 / 298.257223563
    private const val BES_A = 6377397.155
    private const val BES_F = 1 / 299.1528128
    private const val K0 = 0.9999
    private const val LAT0 = 38.0 * Math.PI / 180
    private const val LON0 = 128.0 * Math.PI / 180
    private const val FE = 400000.0
    private const val FN = 600000.0
    // Bessel (Korean Tokyo datum) to WGS84 shift, metres
    private val SHIFT = doubleArrayOf(-146.43, 507.89, 681.46)

    /**
     * Shifts the WGS84 point onto the Bessel ellipsoid, where sign -1 subtracts SHIFT, and then
     * projects it. Altitude plays no part, because the point is taken to lie on the ellipsoid.
     */
    fun WGS84ToKATEC(lon: Double, lat: Double): DoublePoint {
        val (b, l) = shift(Math.toRadians(lat), Math.toRadians(lon), WGS_A, WGS_F, BES_A, BES_F, -1.0)
        return project(b, l)
    }

    /**
     * Runs the steps of WGS84ToKATEC in reverse: it unprojects on Bessel, shifts with sign +1 back
     * to WGS84, and returns degrees as (longitude, latitude).
     */
    fun KATECToWGS84(x: Double, y: Double): DoublePoint {
        val (b, l) = unproject(x, y)
        val (lat, lon) = shift(b, l, BES_A, BES_F, WGS_A, WGS_F, 1.0)
        return DoublePoint(Math.toDegrees(lon), Math.toDegrees(lat))
    }

    /**
     * Turns latitude and longitude on ellipsoid (a1, f1) into earth-centred x, y, z at zero height
     * and adds sign times SHIFT. It then recovers latitude on ellipsoid (a2, f2), while longitude
     * is simply atan2(y, x). The height that the shift adds is dropped.
     */
    private fun shift(lat: Double, lon: Double, a1: Double, f1: Double, a2: Double, f2: Double, sign: Double): Pair<Double, Double> {
        val e1 = f1 * (2 - f1)
        val n1 = a1 / sqrt(1 - e1 * sin(lat).pow(2))
        val x = n1 * cos(lat) * cos(lon) + sign * SHIFT[0]
        val y = n1 * cos(lat) * sin(lon) + sign * SHIFT[1]
        val z = n1 * (1 - e1) * sin(lat) + sign * SHIFT[2]
        val e2 = f2 * (2 - f2)
        val p = sqrt(x * x + y * y)
        // Starting guess for latitude. Each of the fixed five rounds refines it using the
        // prime-vertical radius n at the current guess, with no convergence test.
        var b = atan2(z, p * (1 - e2))
        repeat(5) {
            val n = a2 / sqrt(1 - e2 * sin(b).pow(2))
            b = atan2(z + e2 * n * sin(b), p)
        }
        return b to atan2(y, x)
    }

    /**
     * First eccentricity squared of the Bessel ellipsoid, shared by meridian, project and
     * unproject.
     */
    private val e2 = BES_F * (2 - BES_F)
    /**
     * Meridian arc length in metres from the equator to latitude phi, as a series in e2 up to its
     * third power.
     */
    private fun meridian(phi: Double): Double = BES_A * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2.pow(3) / 256) * phi -
        (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2.pow(3) / 1024) * sin(2 * phi) +
        (15 * e2 * e2 / 256 + 45 * e2.pow(3) / 1024) * sin(4 * phi) - 35 * e2.pow(3) / 3072 * sin(6 * phi))

    /**
     * Transverse Mercator series on Bessel. Here a is the longitude offset from LON0 scaled by
     * cos(lat), and m is the arc measured from LAT0. At the origin a = 0 and m = 0, so
     * project(LAT0, LON0) gives exactly (400000, 600000).
     */
    private fun project(lat: Double, lon: Double): DoublePoint {
        val ep2 = e2 / (1 - e2)
        val n = BES_A / sqrt(1 - e2 * sin(lat).pow(2))
        val t = tan(lat).pow(2)
        val c = ep2 * cos(lat).pow(2)
        val a = (lon - LON0) * cos(lat)
        val m = meridian(lat) - meridian(LAT0)
        val x = FE + K0 * n * (a + (1 - t + c) * a.pow(3) / 6 + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * a.pow(5) / 120)
        val y = FN + K0 * (m + n * tan(lat) * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * a.pow(4) / 24 +
            (61 - 58 * t + t * t + 600 * c - 330 * ep2) * a.pow(6) / 720))
        return DoublePoint(x, y)
    }

    /**
     * Inverse series: the northing gives the arc m, mu is its rectifying latitude and phi1 the
     * footpoint latitude, while d is the scaled easting offset. For (400000, 600000), d = 0 and m
     * = meridian(LAT0), so the result is (phi1, LON0) with phi1 near LAT0.
     */
    private fun unproject(x: Double, y: Double): Pair<Double, Double> {
        val ep2 = e2 / (1 - e2)
        val m = meridian(LAT0) + (y - FN) / K0
        val mu = m / (BES_A * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2.pow(3) / 256))
        // This e1 is the footpoint series parameter derived from e2, not the eccentricity that
        // shift calls e1.
        val e1 = (1 - sqrt(1 - e2)) / (1 + sqrt(1 - e2))
        val phi1 = mu + (3 * e1 / 2 - 27 * e1.pow(3) / 32) * sin(2 * mu) + (21 * e1 * e1 / 16 - 55 * e1.pow(4) / 32) * sin(4 * mu) +
            151 * e1.pow(3) / 96 * sin(6 * mu)
        val n1 = BES_A / sqrt(1 - e2 * sin(phi1).pow(2))
        val t1 = tan(phi1).pow(2)
        val c1 = ep2 * cos(phi1).pow(2)
        val r1 = BES_A * (1 - e2) / (1 - e2 * sin(phi1).pow(2)).pow(1.5)
        val d = (x - FE) / (n1 * K0)
        val lat = phi1 - n1 * tan(phi1) / r1 * (d * d / 2 - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * d.pow(4) / 24 +
            (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * d.pow(6) / 720)
        val lon = LON0 + (d - (1 + 2 * t1 + c1) * d.pow(3) / 6 + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * d.pow(5) / 120) / cos(phi1)
        return lat to lon
    }
}
