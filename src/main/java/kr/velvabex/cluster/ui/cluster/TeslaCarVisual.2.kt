/*
 * Provides three independent private helpers for drawing the car: one flags a tyre pressure
 * reading as abnormal, one turns a free-text closure label into a bitmask of openings, and one
 * maps a paint colour to a tint filter; they share no state and need no call order.
 */
package kr.velvabex.cluster.ui.cluster

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kotlin.math.abs

/**
 * With a null average only the absolute limits apply; e.g. bar 2.9 against an average of 2.5
 * differs by 0.4 and is abnormal, while 2.7 against 2.5 is not.
 */
private fun isWheelAbnormal(avgBar: Float?, bar: Float?): Boolean {
    // 값이 없거나 0에 가까우면 판정하지 않음
    if (bar == null || bar <= 0.1f) return false

    // 절대 위험 기준 (2.48 bar 미만 / 3.30 bar 초과)
    if (bar < 2.48f || bar > 3.30f) return true

    // 평균 대비 편차 판정 (0.3 bar 이상 차이)
    return avgBar != null && abs(bar - avgBar) >= 0.3f
}

/**
 * Bits are 1 LF, 2 RF, 4 LR, 8 RR, 0x10 front hood and 0x20 trunk, and every matching rule ORs in
 * its bit, so "LF RR" yields 9.
 */
private fun parseClosureMask(label: String?): Int {
    val t = label.orEmpty()
    var mask = 0
    if (t.contains("운전석") || t.contains("앞좌") || t.contains("LF", ignoreCase = true)) mask = mask or 1
    if (t.contains("조수석") || t.contains("앞우") || t.contains("RF", ignoreCase = true)) mask = mask or 2
    if (t.contains("좌측 뒷문") || t.contains("뒷좌석 좌") || t.contains("뒷좌") || t.contains("LR", ignoreCase = true)) mask = mask or 4
    if (t.contains("우측 뒷문") || t.contains("뒷좌석 우") || t.contains("뒷우") || t.contains("RR", ignoreCase = true)) mask = mask or 8
    if (t.contains("프렁크") || t.contains("본넷") || t.contains("후드") || t.contains("frunk", ignoreCase = true)) mask = mask or 0x10
    if (t.contains("트렁크") || t.contains("trunk", ignoreCase = true)) mask = mask or 0x20
    // 일치하는 항목이 없으면 운전석으로 간주
    return if (mask == 0) 1 else mask
}

/**
 * Pearl white returns null so the artwork is drawn untinted; every other colour multiplies each
 * pixel by its tint, which can only darken the base image.
 */
private fun TeslaCarColor.to3dPaintColorFilter(): ColorFilter? {
    return when (this) {
        TeslaCarColor.PEARL_WHITE -> null
        TeslaCarColor.SOLID_BLACK -> ColorFilter.tint(Color(0xFF111317), BlendMode.Modulate)
        TeslaCarColor.STEALTH_GREY -> ColorFilter.tint(Color(0xFF4B515A), BlendMode.Modulate)
        TeslaCarColor.QUICKSILVER -> ColorFilter.tint(Color(0xFF9BA3AE), BlendMode.Modulate)
        TeslaCarColor.DEEP_BLUE -> ColorFilter.tint(Color(0xFF4B7AD0), BlendMode.Modulate)
        TeslaCarColor.ULTRA_RED -> ColorFilter.tint(Color(0xFFDF3B4A), BlendMode.Modulate)
        TeslaCarColor.GLACIER_BLUE -> ColorFilter.tint(Color(0xFF9AC5E4), BlendMode.Modulate)
        TeslaCarColor.MIDNIGHT_SILVER -> ColorFilter.tint(Color(0xFF3F444B), BlendMode.Modulate)
        TeslaCarColor.DIAMOND_BLACK -> ColorFilter.tint(Color(0xFF0D0F12), BlendMode.Modulate)
    }
}
