/*
 * Shared Tesla-style controls that the screens call: filled, secondary and outline buttons, a
 * divider, a segmented control, text field colours, the small emblem and two status colours. All
 * colours come from TeslaOem so they follow the dark/light flag.
 */
package kr.velvabex.cluster.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * StatusError and TextDisabled are fixed ARGB constants read directly, not through TeslaOem, so
 * their value is the same in both dark and light modes.
 */
val StatusError: Color = Color(0xFFE31937)
val TextDisabled: Color = Color(0xFF636872)

/**
 * The 46dp height is chained after the caller's modifier, so a height the caller set earlier in
 * the chain constrains it first.
 */
@Composable
fun TeslaPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // The button is disabled only through enabled; loading alone swaps the label for a spinner but
    // leaves the button clickable, so callers pass enabled = false as well when taps must be
    // blocked.
    Button(
        onClick = onClick,
        modifier = modifier.height(46.dp),
        enabled = enabled,
        shape = TeslaOem.ButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = TeslaOem.blue,
            contentColor = Color.White,
            disabledContainerColor = TeslaOem.track,
            disabledContentColor = TeslaOem.textMuted,
        ),
    ) {
        // An 18dp spinner fits inside the 46dp height, so switching loading on and off keeps the
        // height unchanged, though the width can follow the content.
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * TeslaSecondaryButton matches TeslaPrimaryButton in height, shape, text style and disabled
 * colours; only the enabled container and content colours differ, and there is no loading state.
 */
@Composable
fun TeslaSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(46.dp),
        enabled = enabled,
        shape = TeslaOem.ButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = TeslaOem.secondaryBtn,
            contentColor = TeslaOem.textPrimary,
            disabledContainerColor = TeslaOem.track,
            disabledContentColor = TeslaOem.textMuted,
        ),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun TeslaOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(46.dp),
        enabled = enabled,
        shape = TeslaOem.ButtonShape,
        border = BorderStroke(1.dp, if (enabled) TeslaOem.border else TeslaOem.track),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = TeslaOem.textPrimary,
            disabledContentColor = TeslaOem.textMuted,
        ),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun TeslaDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier = modifier, thickness = 1.dp, color = TeslaOem.divider)
}

/** 트랙 위에 선택된 칸만 activePill 로 칠하는 세그먼트 선택기. */
@Composable
fun TeslaSegmentedControl(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The track is clipped to ButtonShape and padded by 3dp, so the selected pill shows as an
    // inset shape with a 3dp rim of track around it.
    Row(
        modifier
            .fillMaxWidth()
            .clip(TeslaOem.ButtonShape)
            .background(TeslaOem.track)
            .padding(3.dp),
    ) {
        // Every option gets weight 1f, so with three options each cell takes a third of the width
        // inside the padding. An index matching no option, such as -1, highlights nothing. Tapping
        // the already selected cell still calls onSelect.
        options.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            // clip comes before background and clickable so both the pill fill and the press
            // ripple follow the rounded shape.
            Box(
                Modifier
                    .weight(1f)
                    .clip(TeslaOem.ButtonShape)
                    .background(if (selected) TeslaOem.activePill else Color.Transparent)
                    .clickable { onSelect(index) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (selected) TeslaOem.textPrimary else TeslaOem.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * Focused and unfocused containers share surfaceAlt and the text colour stays textPrimary, so
 * focus changes only the border, label and cursor accents.
 */
@Composable
fun teslaTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TeslaOem.textPrimary,
    unfocusedTextColor = TeslaOem.textPrimary,
    focusedBorderColor = TeslaOem.blue,
    unfocusedBorderColor = TeslaOem.border,
    focusedLabelColor = TeslaOem.blueText,
    unfocusedLabelColor = TeslaOem.textSecondary,
    cursorColor = TeslaOem.blue,
    focusedContainerColor = TeslaOem.surfaceAlt,
    unfocusedContainerColor = TeslaOem.surfaceAlt,
    focusedPlaceholderColor = TeslaOem.textMuted,
    unfocusedPlaceholderColor = TeslaOem.textMuted,
)

/** 원 안에 T 한 글자를 둔 단순한 엠블럼. */
@Composable
fun TeslaMinimalEmblem(size: Dp, modifier: Modifier = Modifier) {
    // The background is clipped to a circle first; then the 1dp border is drawn over it using the
    // same CircleShape.
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(TeslaOem.surface)
            .border(1.dp, TeslaOem.border, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph size is 45% of the diameter taken as sp, so size = 40.dp gives 18.sp. Because
        // sp follows the user's font scale and the circle does not, large font settings can make
        // the letter outgrow the circle.
        Text("T", color = TeslaOem.red, fontSize = (size.value * 0.45f).sp, fontWeight = FontWeight.Bold)
    }
}
