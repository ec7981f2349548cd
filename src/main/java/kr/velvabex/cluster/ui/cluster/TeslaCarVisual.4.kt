/*
 * Draws a small rounded chip showing one tire's pressure, stored in bar and shown as whole psi or
 * one-decimal bar. One low-or-warning check sets the text color, fill and border together, so all
 * three turn red at once; otherwise palette colors are used. A null reading shows "--".
 */
package kr.velvabex.cluster.ui.cluster

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt
import kr.velvabex.cluster.core.settings.TirePressureUnit
import kr.velvabex.cluster.ui.theme.ClusterColors
import kr.velvabex.cluster.ui.theme.TeslaClusterPalette

/**
 * Tire pressure chip for one corner of the car. [bar] is the reading in bar; a reading below
 * 2.48 bar or a [warning] turns the chip red.
 */
@Composable
private fun TpmsCornerTag(bar: Float?, warning: Boolean, unit: TirePressureUnit = TirePressureUnit.PSI, palette: TeslaClusterPalette, modifier: Modifier = Modifier) {
    // A null reading is never low, so only a warning can make a missing value red.
    val low = bar != null && bar < 2.48f
    val fg = when {
        low || warning -> ClusterColors.Red
        else -> palette.textSecondary
    }
    // The red state uses a faint 16% alpha fill with a stronger 70% alpha border, keeping the
    // number readable.
    Box(
        modifier = modifier.clip(RoundedCornerShape(6.dp)).background(if (low || warning) ClusterColors.Red.copy(alpha = 0.16f) else palette.statusChipBg.copy(alpha = 0.78f)).border(
            0.7.dp, if (low || warning) ClusterColors.Red.copy(alpha = 0.7f) else palette.cardBorder, RoundedCornerShape(6.dp),
        ).padding(horizontal = 7.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            bar?.let {
                when (unit) {
                    // bar to psi
                    TirePressureUnit.PSI -> (14.50377f * it).roundToInt().toString()
                    // Locale.US keeps a dot separator on any device locale, so 2.46 shows as
                    // "2.5".
                    TirePressureUnit.BAR -> String.format(Locale.US, "%.1f", it)
                }
            } ?: "--",
            color = fg,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
