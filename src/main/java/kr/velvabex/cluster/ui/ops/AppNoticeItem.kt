/*
 * Immutable notice record; popup is its only non-string field.
 */
package kr.velvabex.cluster.ui.ops

data class AppNoticeItem(
    val id: String,
    val title: String,
    val content: String,
    val popup: Boolean,
    val createdAt: String,
)
