/*
 * Private building blocks for a control panel: a pill that changes fill, border, text colour and
 * weight with its selected flag, and a full-width row that pairs a label with a Material switch.
 * Both hold no state of their own, so the caller owns the selected and checked values and must
 * pass new ones back for anything to change on screen.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.ui.theme.TeslaOem

// Two private composables: a selectable chip and a labelled switch row.

@Composable
private fun BuilderChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before background so the fill follows the button shape, and padding comes after
    // clickable so the padded area is also the touch target.
    Box(
        modifier = Modifier
            .clip(TeslaOem.buttonShape)
            .background(if (selected) TeslaOem.blue.copy(alpha = 0.22f) else TeslaOem.track)
            .border(1.dp, if (selected) TeslaOem.blue else TeslaOem.border, TeslaOem.buttonShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
    ) {
        Text(
            text = text,
            color = if (selected) TeslaOem.textPrimary else TeslaOem.textSecondary,
            fontSize = 11.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Remember is keyed on both checked and the callback, so a row tap always sends the inverse of the
 * current value: checked=true sends false.
 */
@Composable
private fun BuilderToggle(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row flips the switch as well.
    val toggle = remember(onCheckedChange, checked) { { onCheckedChange(!checked) } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = toggle)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the label fill the space the switch leaves, which pushes the switch to
        // the right edge.
        Text(
            text = label,
            color = TeslaOem.textPrimary,
            fontSize = 12.5.sp,
            modifier = Modifier.weight(1f),
        )
        // The switch handles its own taps and passes its new value straight to onCheckedChange.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
