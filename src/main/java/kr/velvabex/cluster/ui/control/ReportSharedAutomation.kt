/*
 * Reports a shared automation; on success it reports a message, then bumps manualRefresh so the
 * feed reloads.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.automation.AutomationRepository
import kr.velvabex.cluster.automation.SharedAutomationItem

/** 신고 — 접수 시 메시지 후 피드 reload, 실패 시 메시지. */
internal suspend fun reportSharedAutomation(
    repository: AutomationRepository,
    item: SharedAutomationItem,
    onFeedback: (String) -> Unit,
    /** 신고 접수 후 피드 reload를 트리거. */
    manualRefresh: MutableState<Int>
) {
    // The hidden item leaves the list only through the reload that the incremented counter
    // triggers, not by a local edit.
    repository.reportSharedAutomation(item.id).fold(
        onSuccess = {
            onFeedback("신고가 접수되어 목록에서 숨겼습니다.")
            manualRefresh.value += 1
        },
        onFailure = { onFeedback(it.message ?: "신고 실패") }
    )
}
