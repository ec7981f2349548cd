/*
 * Tracks when a serializable car consumable is next due, by odometer distance and by calendar
 * months. progressRatio builds on remainingKm, while remainingDays works only from the last change
 * timestamp.
 */
package kr.velvabex.cluster.carbook

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class ConsumableItem(
    val id: String,
    val name: String,
    val intervalKm: Int,
    val intervalMonths: Int,
    val lastChangedAtMs: Long? = null,
    val lastChangedOdoKm: Int? = null,
    val memo: String = "",
    val updatedAtMs: Long = 0L,
) {
    /** 현재 주행거리 기준 남은 km (음수 가능 — 초과 의미). */
    fun remainingKm(currentOdoKm: Int?): Int? {
        val odo = currentOdoKm ?: return null
        // A missing or non-positive reading or interval gives null rather than a due value.
        if (odo <= 0 || intervalKm <= 0) return null
        val last = lastChangedOdoKm ?: return null
        // Last change at 50000 with interval 10000 and odo 58000 gives 2000; odo 61000 gives
        // -1000.
        return (last + intervalKm) - odo
    }

    /** UI 용 진행률 0~1.2. remainingKm 가 음수면 1 초과 값. */
    fun progressRatio(currentOdoKm: Int?): Float {
        val r = remainingKm(currentOdoKm) ?: return 0f
        if (intervalKm <= 0) return 0f
        // Remaining -1000 on interval 10000 means 11000 elapsed, ratio 1.1; the cap is 1.2.
        val elapsed = (intervalKm - r).toFloat()
        return (elapsed / intervalKm.toFloat()).coerceIn(0f, 1.2f)
    }

    /** 날짜 기준 남은 일 (음수 가능). 로컬 타임존 기준. */
    fun remainingDays(nowMs: Long = System.currentTimeMillis()): Int? {
        val last = lastChangedAtMs ?: return null
        if (intervalMonths <= 0) return null
        val zone = ZoneId.systemDefault()
        val lastDate = Instant.ofEpochMilli(last).atZone(zone).toLocalDate()
        // Day-of-month is clamped, so Jan 31 plus one month gives the end of February.
        val nextDate = lastDate.plusMonths(intervalMonths.toLong())
        val nowDate = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        // Only whole local dates are compared, so the time of day has no effect.
        return java.time.temporal.ChronoUnit.DAYS.between(nowDate, nextDate).toInt()
    }
}
