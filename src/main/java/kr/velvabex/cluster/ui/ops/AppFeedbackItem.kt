/*
 * Immutable feedback record; every field, even status and createdAt, is a plain string.
 */
package kr.velvabex.cluster.ui.ops

data class AppFeedbackItem(
    val id: String,
    val category: String,
    val title: String,
    val content: String,
    val status: String,
    val adminReply: String,
    val createdAt: String,
)
