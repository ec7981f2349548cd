/*
 * Computes local sunrise and sunset in minutes after midnight from coordinates and a calendar's
 * day and zone offset, running one solar calculation per event; the minutes feed an HH:mm
 * formatter, a schedule string and a night test.
 */
package kr.velvabex.cluster.ui.theme

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

object SolarCalculator {

    fun getSunriseSunsetMinutes(
        lat: Double,
        lon: Double,
        cal: Calendar = Calendar.getInstance()
    ): Pair<Int, Int> {
        val dayOfYear = cal.get(Calendar.DAY_OF_YEAR)
        // The offset is taken at this instant, so daylight saving is included; dividing the
        // milliseconds gives hours, e.g. 32,400,000 becomes 9.0.
        val tzOffsetHours = cal.timeZone.getOffset(cal.timeInMillis) / 3_600_000.0

        val sunriseMins = sunEventMinutes(lon, dayOfYear, lat, tzOffsetHours, isSunrise = true)
        val sunsetMins  = sunEventMinutes(lon, dayOfYear, lat, tzOffsetHours, isSunrise = false)
        return Pair(sunriseMins, sunsetMins)
    }

    // Local time of sunrise or sunset in minutes after midnight; fixed fallback times
    // are used when the sun does not rise or set on that day.
    private fun sunEventMinutes(
        lon: Double,
        dayOfYear: Int,
        lat: Double,
        tzOffsetHours: Double,
        isSunrise: Boolean
    ): Int {
        val lngHour = lon / 15.0
        // Fractional day of the event: 6h for sunrise or 18h for sunset, less the longitude in
        // hours.
        val t = dayOfYear + ((if (isSunrise) 6.0 else 18.0) - lngHour) / 24.0
        val m = 0.9856 * t - 3.289
        // Adding 360 before a second % keeps the angle in 0..360, as Kotlin's % can return
        // negatives.
        val l = ((m
            + 1.916 * sin(Math.PI * m / 180.0)
            + 0.020 * sin(2.0 * Math.PI * m / 180.0)
            + 282.634) % 360.0 + 360.0) % 360.0
        val raDegrees = atan(0.91764 * tan(Math.PI * l / 180.0)) * (180.0 / Math.PI)
        val ra = (raDegrees % 360.0 + 360.0) % 360.0
        // Puts right ascension in the same quadrant as l, since atan returns only -90..90, then
        // converts degrees to hours.
        val raAdjusted = (ra + (floor(l / 90.0) * 90.0 - floor(ra / 90.0) * 90.0)) / 15.0
        val sinDec = 0.39782 * sin(Math.PI * l / 180.0)
        val cosDec = cos(asin(sinDec))
        val cosH = (cos(Math.PI * 90.833 / 180.0) - sinDec * sin(Math.PI * lat / 180.0)) /
                (cosDec * cos(Math.PI * lat / 180.0))
        // acos is only defined for -1..1, so an out-of-range cosH returns fixed times here instead
        // of producing NaN.
        if (cosH > 1.0) return if (isSunrise) 6 * 60 + 30 else 18 * 60 + 30
        if (cosH < -1.0) return if (isSunrise) 5 * 60 + 30 else 19 * 60 + 30
        val h = if (isSunrise) (360.0 - acos(cosH) * (180.0 / Math.PI)) / 15.0
                else acos(cosH) * (180.0 / Math.PI) / 15.0
        val localMeanTime = h + raAdjusted - 0.06571 * t - 6.622
        val utcHours = ((localMeanTime - lngHour) % 24.0 + 24.0) % 24.0
        // Wrapping again keeps hours in 0..24 after adding the zone offset, e.g. 22.5 UTC plus 9
        // becomes 7.5.
        val localHours = ((utcHours + tzOffsetHours) % 24.0 + 24.0) % 24.0
        // A value like 23.995 hours rounds to 1440 minutes, so the clamp holds the result at 1439.
        val totalMinutes = (localHours * 60.0).roundToInt().coerceIn(0, 1_439)
        return totalMinutes
    }

    fun formatMinutes(totalMinutes: Int): String {
        val safeMinutes = totalMinutes.coerceIn(0, 1_439)
        val hour = safeMinutes / 60
        val minute = safeMinutes % 60
        // Locale.US keeps ASCII digits; 390 becomes "06:30".
        return String.format(Locale.US, "%02d:%02d", hour, minute)
    }

    fun formatTodaySchedule(lat: Double = 37.5665, lon: Double = 126.9780): String {
        val (sunriseMins, sunsetMins) = getSunriseSunsetMinutes(lat, lon)
        return "오늘 자동 전환 · 일출 ${formatMinutes(sunriseMins)} 화이트 / 일몰 ${formatMinutes(sunsetMins)} 블랙"
    }

    fun isNightNow(lat: Double, lon: Double): Boolean {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        val nowMins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val (sunriseMins, sunsetMins) = getSunriseSunsetMinutes(lat, lon, cal)
        // Night is before sunrise or from sunset onward; both times come from the same calendar as
        // nowMins.
        return nowMins < sunriseMins || nowMins >= sunsetMins
    }
}
