/*
 * An immutable comment on a charging station, with its author, tag, text and creation time.
 */
package kr.velvabex.cluster.ui.carbook

data class ChargerCommentItem(
    val id: String,
    val stationId: String,
    val username: String,
    val displayName: String,
    val tag: String,
    val text: String,
    val createdAtMs: Long,
)
