/*
 * The building blocks of the vehicle control page: a titled card, a section label, a text button
 * and a divider, drawn in the Tesla OEM theme.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.ui.theme.TeslaDivider
import kr.velvabex.cluster.ui.theme.TeslaOem

/**
 * Draws a full-width card in the theme's card shape and surface colour with 16 dp padding. The
 * bold title comes first, then a 10 dp gap, then the caller's content. The content runs in the
 * card's ColumnScope, so children can use column modifiers such as weight and horizontal
 * alignment.
 */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(TeslaOem.cardShape)
            .background(TeslaOem.surface)
            .padding(16.dp),
    ) {
        Text(title, color = TeslaOem.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        content()
    }
}

@Composable
fun SubSectionLabel(text: String) {
    // Uses the theme's blue at 13 sp bold, so it reads as a heading inside a SectionCard rather
    // than as body text.
    Text(text, color = TeslaOem.blueText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/**
 * The label colour is set on the Text itself, so it follows the enabled flag: blue when the button
 * can be pressed and muted when it is disabled. The 8 dp rounded shape bounds the press ripple.
 */
@Composable
fun VelvaBexTextButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    TextButton(onClick = onClick, enabled = enabled, shape = RoundedCornerShape(8.dp)) {
        Text(label, color = if (enabled) TeslaOem.blueText else TeslaOem.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun VelvaBexDivider() {
    // Takes no arguments of its own and draws exactly what TeslaDivider draws.
    TeslaDivider()
}
