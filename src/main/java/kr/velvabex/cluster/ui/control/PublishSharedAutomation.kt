/*
 * Publishes a rule as a shared automation and reports the result through the feedback callback,
 * with a fallback message when the error has none.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.automation.AutomationRepository
import kr.velvabex.cluster.automation.AutomationRule

private suspend fun publishSharedAutomationInto(
    repository: AutomationRepository,
    targetRule: AutomationRule,
    title: String,
    useCase: String,
    onFeedback: (String) -> Unit,
    sharedRefreshSignal: MutableState<Int>,
) {
    repository.publishSharedAutomation(targetRule, title, useCase)
        .onSuccess {
            onFeedback("공유 자동화 '$title'을(를) 올렸습니다!")
            // Only a successful publish increments this counter, giving readers of the state a new
            // value to react to.
            sharedRefreshSignal.value += 1
        }
        .onFailure { e -> onFeedback(e.message ?: "공유 등록에 실패했습니다.") }
}
