package kr.velvabex.cluster.location

/**
 * A single GPS fix.
 */
data class LocationFix(
    val lat: Double,
    val lon: Double,
    val speedKmh: Float?,
    val bearingDeg: Float?, // course over ground, 0..360 (north = 0)
    val accuracyM: Float?,
    val timeMs: Long,
)
