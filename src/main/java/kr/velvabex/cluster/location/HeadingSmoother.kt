/*
 * Keeps a running unit-vector average of bearings in sx and sy, updated by update, read by current
 * and discarded by reset, so the smoothed heading stays correct across the 0°/360° wrap.
 */
package kr.velvabex.cluster.location

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Exponentially-smooths compass headings by averaging the sin/cos components — naive linear
 * averaging of angles breaks near the 0°/360° wrap. Feed raw bearings with [update]; read the
 * smoothed heading from the return value or [current].
 *
 * [alpha] is the weight of the newest sample: 1.0 = no smoothing (raw), lower = heavier smoothing
 * but more lag.
 */
class HeadingSmoother(private val alpha: Double = 0.4) {
    private var sx = 0.0
    private var sy = 0.0
    private var initialized = false

    /** Feed a new raw bearing (degrees) and return the smoothed heading (0..360). */
    fun update(bearingDeg: Double): Double {
        val r = Math.toRadians(bearingDeg)
        // The first sample seeds the vector directly, so the result does not lean toward 0° at
        // start.
        if (!initialized) {
            sx = cos(r)
            sy = sin(r)
            initialized = true
        } else {
            // With alpha 0.4, a previous 350° and a new 10° give about 358°, where a plain linear
            // average would give 214°.
            sx = alpha * cos(r) + (1 - alpha) * sx
            sy = alpha * sin(r) + (1 - alpha) * sy
        }
        return current()!!
    }

    /** The current smoothed heading in degrees (0..360), or null before the first sample. */
    fun current(): Double? = if (!initialized) null else GeoMath.normalizeDeg(Math.toDegrees(atan2(sy, sx)))

    /**
     * Only the flag is cleared; the next update overwrites sx and sy when it seeds them.
     */
    fun reset() { initialized = false }
}
