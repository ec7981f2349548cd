/*
 * Stateless geometry tests that decide whether a POI counts, based on the car's heading, speed,
 * the bearing to the POI and its distance. isAhead, isInRoadCorridor and matchesDirection all
 * return false unless a heading exists and speed is at least minSpeedForHeadingKmh, 10 km/h by
 * default. matchesRoadAxis works the other way and accepts whenever data is missing. Angle offsets
 * come from GeoMath.angleDiffDeg and are compared against the configured degree limits.
 */
package kr.velvabex.cluster.location

import kotlin.math.min
import kotlin.math.sin

/**
 * Decides which POIs are worth showing as the car moves: only what's ahead
 * and in the direction of travel.
 */
class HeadingFilter(
    private val aheadConeDeg: Double = 22.0,
    private val directionToleranceDeg: Double = 55.0,
    private val minSpeedForHeadingKmh: Double = 10.0,
) {
    // bearing/speed are unreliable when crawling — heading-based logic is disabled below this
    fun isHeadingReliable(headingDeg: Double?, speedKmh: Double): Boolean =
        headingDeg != null && speedKmh >= minSpeedForHeadingKmh

    /** True if [bearingToPoiDeg] lies within the cone ahead of [headingDeg]. */
    fun isAhead(headingDeg: Double?, speedKmh: Double, bearingToPoiDeg: Double): Boolean {
        if (!isHeadingReliable(headingDeg, speedKmh)) return false
        // The !! cannot throw because isHeadingReliable returns true only for a non-null heading.
        return GeoMath.angleDiffDeg(headingDeg!!, bearingToPoiDeg) <= aheadConeDeg
    }

    /**
     * Perpendicular (cross-track, meters) offset of a POI from the exact heading ray.
     * Cross-track distance is ~0 for items on your road ahead and large for items off-road —
     * a geometry-free proxy for road-corridor membership.
     */
    fun crossTrackDistanceM(headingDeg: Double, bearingToPoiDeg: Double, distanceM: Double): Double {
        val offRad = Math.toRadians(GeoMath.angleDiffDeg(headingDeg, bearingToPoiDeg))
        // The offset is distance times sin(angle off the heading), e.g. 200 m at 10° gives about
        // 35 m; unlike the other tests, there is no speed check here.
        return distanceM * sin(offRad)
    }

    /**
     * True if the POI is "on the road" ahead: inside the angular [maxConeDeg] AND its cross-track
     * offset is within [maxCrossTrackM]. The cross-track bound rejects a camera far off-axis
     * even when its bearing is inside the cone.
     */
    fun isInRoadCorridor(
        headingDeg: Double?,
        speedKmh: Double,
        bearingToPoiDeg: Double,
        distanceM: Double,
        maxCrossTrackM: Double,
        maxConeDeg: Double = aheadConeDeg,
    ): Boolean {
        if (!isHeadingReliable(headingDeg, speedKmh)) return false
        val off = GeoMath.angleDiffDeg(headingDeg!!, bearingToPoiDeg)
        if (off > maxConeDeg) return false
        // The cone check runs first, so a far POI can still fail here; e.g. 300 m at 20° passes a
        // 22° cone but gives about 103 m, which exceeds a 50 m limit.
        return distanceM * sin(Math.toRadians(off)) <= maxCrossTrackM
    }

    /**
     * Does the POI's sign direction correspond to the way we're travelling?
     * [poiDirectionDeg] null (non-directional POI) always matches.
     */
    fun matchesDirection(headingDeg: Double?, speedKmh: Double, poiDirectionDeg: Double?): Boolean {
        // Reliability is checked before the null-direction shortcut, so even a non-directional POI
        // fails while crawling or without a heading.
        if (headingDeg == null || speedKmh < minSpeedForHeadingKmh) return false
        if (poiDirectionDeg == null) return true
        return GeoMath.angleDiffDeg(headingDeg, poiDirectionDeg) <= directionToleranceDeg
    }

    /**
     * Is our travel direction (heading, mod 180°) roughly along the road's axis (bearing,
     * mod 180°)? A parallel road shares the same axis, so its cameras match; a perpendicular
     * crossing street is rejected. Missing heading or axis always matches.
     */
    fun matchesRoadAxis(headingDeg: Double?, roadAxisDeg: Double?, maxAxisDiffDeg: Double = 32.0): Boolean {
        if (headingDeg == null || roadAxisDeg == null) return true
        // Taking mod 180 puts opposite directions on one axis, so heading 10° and axis 190° both
        // become 10°.
        val h = GeoMath.normalizeDeg(headingDeg) % 180.0
        val axis = GeoMath.normalizeDeg(roadAxisDeg) % 180.0
        // The difference is folded onto 0..90, e.g. h 5° and axis 175° give |170| → min(170, 10) =
        // 10°.
        val d = kotlin.math.abs(h - axis).let { min(it, 180.0 - it) }
        return d <= maxAxisDiffDeg
    }
}
