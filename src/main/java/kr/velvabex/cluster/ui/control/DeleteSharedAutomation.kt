/*
 * Deletes a shared automation; on success it reports a message, then bumps manualRefresh so the
 * feed reloads.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.automation.AutomationRepository
import kr.velvabex.cluster.automation.SharedAutomationItem

/** 공유 자동화 삭제 — 성공 시 메시지 후 피드 reload, 실패 시 메시지. */
internal suspend fun deleteSharedAutomation(
    repository: AutomationRepository,
    item: SharedAutomationItem,
    onFeedback: (String) -> Unit,
    /** 삭제 성공 후 피드 reload를 트리거. */
    manualRefresh: MutableState<Int>
) {
    // The feed is not edited locally here; the deleted item disappears only when the incremented
    // counter triggers the reload.
    repository.deleteSharedAutomation(item.id).fold(
        onSuccess = {
            onFeedback("공유 자동화를 삭제했습니다.")
            manualRefresh.value += 1
        },
        onFailure = { onFeedback(it.message ?: "삭제 실패") }
    )
}
