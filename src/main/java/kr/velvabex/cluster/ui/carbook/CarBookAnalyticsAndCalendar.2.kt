/*
 * Draws one compact tyre-pressure tile, and a single low-pressure flag switches its fill, border
 * and reading colour together.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import kr.velvabex.cluster.ui.theme.ClusterColors
import kr.velvabex.cluster.ui.theme.TeslaOem

// Small tyre-pressure box with its label and reading; drawn in red when the pressure is below 38 PSI.
@Composable
private fun TpmsMiniBox(label: String, psi: Int?, modifier: Modifier = Modifier) {
    // A null reading is never counted as low, so a missing value keeps the neutral colours; for
    // example 37 is low and 38 is not.
    val low = psi != null && psi < 38
    // Clipping comes before the background so the tint fills only the rounded shape, and the
    // border reuses the same 8 dp shape so the outline and fill line up.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (low) ClusterColors.red.copy(alpha = 0.14f) else TeslaOem.canvasBg)
            .border(1.dp, if (low) ClusterColors.red else TeslaOem.border, RoundedCornerShape(8.dp))
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // One line at most keeps a long label from wrapping.
        Text(label, color = TeslaOem.textMuted, fontSize = 9.5.sp, maxLines = 1)
        // A null reading shows as "--", while 32 shows as "32 PSI" in red.
        Text(
            psi?.let { "$it PSI" } ?: "--",
            color = if (low) ClusterColors.red else TeslaOem.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
