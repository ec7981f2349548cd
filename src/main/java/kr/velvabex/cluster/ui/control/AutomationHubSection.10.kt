/*
 * Draws a stateless integer stepper that keeps no value of its own. The caller owns the value and
 * gets each proposed new value through onChange, then recomposes with whatever it accepts. Each
 * tap sends value minus or plus step, clamped only at the matching end of range.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.IntRange
import kr.velvabex.cluster.ui.theme.TeslaOem

// A row with a minus button, the current value with its suffix, and a plus button.
@Composable
private fun BuilderStepper(value: Int, range: IntRange, step: Int, suffix: String, onChange: (Int) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The minus button floors the result at range.first. For example, value 5, step 10 and
        // range 0..60 sends 0, and tapping again at 0 still calls onChange with 0.
        Box(
            modifier = Modifier.size(28.dp).clip(TeslaOem.buttonShape).background(TeslaOem.track)
                .border(1.dp, TeslaOem.border, TeslaOem.buttonShape)
                .clickable { onChange((value - step).coerceAtLeast(range.first)) },
            contentAlignment = Alignment.Center,
        ) { Text("-", color = TeslaOem.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        // The suffix is joined with no space, so 15 and "m" shows "15m".
        Text(
            "$value$suffix", color = TeslaOem.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        // The plus button caps the result at range.last. For example, value 55, step 10 and range
        // 0..60 sends 60.
        Box(
            modifier = Modifier.size(28.dp).clip(TeslaOem.buttonShape).background(TeslaOem.track)
                .border(1.dp, TeslaOem.border, TeslaOem.buttonShape)
                .clickable { onChange((value + step).coerceAtMost(range.last)) },
            contentAlignment = Alignment.Center,
        ) { Text("+", color = TeslaOem.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    }
}
