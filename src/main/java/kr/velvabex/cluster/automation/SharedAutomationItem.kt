/*
 * Describes one shared automation recipe with its author, like and apply counts, and the
 * viewer-specific likedByMe and isMine flags.
 */
package kr.velvabex.cluster.automation

data class SharedAutomationItem(
    val id: String,
    val authorUsername: String,
    val authorName: String,
    val title: String,
    val useCase: String,
    val recipe: AutomationRule,
    val likeCount: Int,
    val likedByMe: Boolean,
    val applyCount: Int,
    val isMine: Boolean,
    val createdAt: String,
)
