/*
 * Progress of an offline map download: amount done, total and optional error text.
 */
package kr.velvabex.cluster.ui.cluster

data class OfflineMapDownload(
    val downloaded: Long,
    val total: Long,
    val error: String? = null,
)
