/*
 * Holds one consent entry's key, display label and optional link.
 */
package kr.velvabex.cluster.ui.auth

internal data class ConsentItem(
    val key: String,
    val label: String,
    val url: String?,
)
