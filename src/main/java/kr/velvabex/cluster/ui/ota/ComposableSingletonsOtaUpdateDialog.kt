/*
 * Holds a reusable composable lambda that draws the close icon of the OTA update dialog.
 */
package kr.velvabex.cluster.ui.ota

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.velvabex.cluster.ui.theme.TeslaOem

/**
 * Defined once at top level, so every use shares one lambda instance; the icon is 21 dp and tinted
 * with the theme's secondary text color.
 */
internal val otaUpdateCloseIcon: @Composable () -> Unit = { 
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "닫기",
        modifier = Modifier.size(21.dp),
        tint = TeslaOem.textSecondary
    )
}
