/*
 * Fixed color palette for the cluster UI, grouped into backgrounds and surfaces, text tones,
 * button colors and accent hues. The 0xFF alpha prefix makes every color fully opaque.
 */
package kr.velvabex.cluster.ui.theme

import androidx.compose.ui.graphics.Color

object ClusterColors {
    val Background = Color(0xFF0E0F12)
    val BackgroundTop = Color(0xFF13151A)
    val BackgroundBottom = Color(0xFF090A0C)
    val Surface = Color(0xFF181A1F)
    val SurfaceElevated = Color(0xFF22242B)
    val Border = Color(0xFF2C2F36)

    /**
     * Text colors step down in brightness from primary to secondary to muted.
     */
    val TextPrimary = Color(0xFFF5F6F8)
    val TextSecondary = Color(0xFF9A9FA8)
    val TextMuted = Color(0xFF636873)

    val TeslaBlue = Color(0xFF3E6AE1)
    val TeslaBlueSoft = Color(0xFF6B93F6)
    val SecondaryButton = Color(0xFF272A31)

    val Cyan = Color(0xFF5B87F5)
    /**
     * ElectricBlue has the same value as the primary blue above, but the two are separate vals, so
     * editing one leaves the other unchanged.
     */
    val ElectricBlue = Color(0xFF3E6AE1)
    val Indigo = Color(0xFF4F6CE8)
    val Amber = Color(0xFFF5A623)
    val Orange = Color(0xFFFF7A2F)
    val Red = Color(0xFFE31937)
    val Rose = Color(0xFFFF4D67)
    val Emerald = Color(0xFF30D158)

    val Gold = Color(0xFFE8C061)

    // 카멜 표기로 읽는 호출부용
    @get:JvmName("backgroundColor") val background get() = Background
    @get:JvmName("surfaceColor") val surface get() = Surface
    @get:JvmName("surfaceElevatedColor") val surfaceElevated get() = SurfaceElevated
    @get:JvmName("borderColor") val border get() = Border
    @get:JvmName("textPrimaryColor") val textPrimary get() = TextPrimary
    @get:JvmName("textSecondaryColor") val textSecondary get() = TextSecondary
    @get:JvmName("textMutedColor") val textMuted get() = TextMuted
    @get:JvmName("teslaBlueColor") val teslaBlue get() = TeslaBlue
    @get:JvmName("teslaBlueSoftColor") val teslaBlueSoft get() = TeslaBlueSoft
    @get:JvmName("cyanColor") val cyan get() = Cyan
    @get:JvmName("electricBlueColor") val electricBlue get() = ElectricBlue
    @get:JvmName("amberColor") val amber get() = Amber
    @get:JvmName("orangeColor") val orange get() = Orange
    @get:JvmName("redColor") val red get() = Red
    @get:JvmName("roseColor") val rose get() = Rose
    @get:JvmName("emeraldColor") val emerald get() = Emerald
    @get:JvmName("goldColor") val gold get() = Gold
}
