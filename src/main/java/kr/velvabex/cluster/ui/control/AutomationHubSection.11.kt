/*
 * Clamps stepper changes to a range and renders ISO-8601 instants as Seoul-time month/day
 * hour:minute text.
 */
package kr.velvabex.cluster.ui.control

import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.ranges.IntRange

// Stepper decrement and increment handlers, and a formatter that shows automation log
// times in Korean Standard Time.

private fun builderStepperDecrement(value: Int, step: Int, range: IntRange, onChange: (Int) -> Unit) {
    // Clamping follows the step: value 1, step 5, range 0..10 reports 0, not -4.
    onChange((value - step).coerceIn(range))
}

private fun builderStepperIncrement(value: Int, step: Int, range: IntRange, onChange: (Int) -> Unit) {
    onChange((value + step).coerceIn(range))
}

private fun formatAutomationLogTimeKst(iso: String): String {
    if (iso.isBlank()) return "-"
    return runCatching {
        // Needs an offset or Z; 15:30Z becomes 00:30 the next day in Seoul.
        val t = Instant.parse(iso).atZone(ZoneId.of("Asia/Seoul"))
        // Locale.US keeps ASCII digits regardless of device locale.
        String.format(
            Locale.US,
            "%02d/%02d %02d:%02d",
            t.monthValue,
            t.dayOfMonth,
            t.hour,
            t.minute,
        )
    }.getOrElse {
        // Unparseable timestamps fall back to the raw text, trimmed to "yyyy-MM-dd HH:mm"
        iso.replace("T", " ").take(16)
    }
}
