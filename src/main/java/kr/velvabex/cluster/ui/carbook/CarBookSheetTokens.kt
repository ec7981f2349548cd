/*
 * Colours and the outlined-field label shared by the car book sheets: the primary tint of their
 * icons and the muted tint of their close and delete icons and labels.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.ui.theme.TeslaOem

internal val SheetPrimary: Color = TeslaOem.blue
internal val SheetLabel: Color = TeslaOem.textSecondary

@Composable
internal fun ClusterOutlinedFieldLabel(text: String) {
    Text(text, color = SheetLabel, fontSize = 12.sp)
}
