/*
 * Colours and sizes the car book and charger cards share: the amber accent and stone greys of the
 * installment card, the spacing and type sizes of the home and rest-area charger cards, and their
 * outlined field and button.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.ui.theme.TeslaOem

internal val AmberCb = Color(0xFFD97706)
internal val Stone100 = Color(0xFFF5F5F4)
internal val Stone300 = Color(0xFFD6D3D1)
internal val Stone400 = Color(0xFFA8A29E)
internal val Stone500 = Color(0xFF78716C)

internal object HomeRestCard {
    object Tokens {
        val CardPadding = 16.dp
        val TitleSize = 15.sp
        val TitleToMain = 10.dp
        val BodySize = 13.sp
        val BodySmallSize = 11.sp
        val MainToPrimary = 8.dp
        val PrimaryToSecondary = 4.dp
    }
}

@Composable
internal fun homeInitOutlinedFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TeslaOem.textPrimary,
    unfocusedTextColor = TeslaOem.textPrimary,
    focusedBorderColor = TeslaOem.blue,
    unfocusedBorderColor = TeslaOem.border,
    focusedLabelColor = TeslaOem.blueText,
    unfocusedLabelColor = TeslaOem.textSecondary,
)

@Composable
internal fun HomePrimaryOutlinedButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    OutlinedButton(onClick = onClick, border = BorderStroke(1.dp, TeslaOem.blue), content = content)
}
