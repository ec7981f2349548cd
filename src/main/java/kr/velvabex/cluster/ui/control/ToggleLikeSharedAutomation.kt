/*
 * Toggles the like on one shared automation and patches only that entry in the feed state from the
 * returned liked flag and count, with no reload; failure leaves the feed as it was and reports the
 * message.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.automation.AutomationRepository
import kr.velvabex.cluster.automation.SharedAutomationFeed
import kr.velvabex.cluster.automation.SharedAutomationItem

/** 좋아요 토글 + 응답으로 카운트/liked 로컬 갱신("liked" 필터면 해제 즉시 제거). */
internal suspend fun toggleLikeSharedAutomation(
    repository: AutomationRepository,
    item: SharedAutomationItem,
    feedState: MutableState<SharedAutomationFeed>,
    filterState: MutableState<String>,
    onFeedback: (String) -> Unit
) {
    repository.toggleLikeShared(item.id).fold(
        onSuccess = { result ->
            val (liked, count) = result
            val current = feedState.value
            feedState.value = current.copy(
                items = current.items.mapNotNull { entry ->
                    when {
                        entry.id != item.id -> entry
                        // Under the "liked" filter, an unlike result makes mapNotNull drop the
                        // entry: liked=false with count 4 removes it rather than showing 4.
                        filterState.value == "liked" && !liked -> null
                        else -> entry.copy(likeCount = count, likedByMe = liked)
                    }
                }
            )
        },
        onFailure = { onFeedback(it.message ?: "좋아요 실패") }
    )
}
