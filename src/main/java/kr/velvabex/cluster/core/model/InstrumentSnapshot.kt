/*
 * Formats minutes as a Korean hours-and-minutes label: 125 gives 2시간 5분, 120 gives 2시간, and 0
 * gives 0분.
 */
package kr.velvabex.cluster.core.model

/**
 * Duration for display in hours and minutes, leaving out a zero part; negative input counts as zero.
 */
fun formatEtaMinutesKo(totalMinutes: Int): String {
    val m = totalMinutes.coerceAtLeast(0)
    val h = m / 60
    val rm = m % 60
    return when {
        h > 0 && rm > 0 -> "${h}시간 ${rm}분"
        h > 0 -> "${h}시간"
        else -> "${rm}분"
    }
}
