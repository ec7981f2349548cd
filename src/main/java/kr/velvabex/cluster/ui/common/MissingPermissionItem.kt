/*
 * Holds the text, icon and recovery actions describing one missing permission, including any
 * runtime permissions to request and a settings callback.
 */
package kr.velvabex.cluster.ui.common

import android.content.Context
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * By default an item lists no runtime permissions and its openSettings callback does nothing.
 */
data class MissingPermissionItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val guideTip: String,
    val actionLabel: String,
    val icon: ImageVector,
    val runtimePermissions: List<String> = emptyList(),
    val openSettings: (Context) -> Unit = {}
)
