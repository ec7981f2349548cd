/*
 * Immutable, file-private record of an owned persona's id, display text and preview link.
 */
package kr.velvabex.cluster.ui.settings

internal data class OwnedStorePersona(
    val id: String,
    val title: String,
    val description: String,
    val previewUrl: String,
)
