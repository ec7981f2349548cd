/*
 * Describes one offline map region by id, display text and size in bytes.
 */
package kr.velvabex.cluster.ui.cluster

data class OfflineMapRegion(
    val id: String,
    val label: String,
    val desc: String,
    val sizeBytes: Long,
)
