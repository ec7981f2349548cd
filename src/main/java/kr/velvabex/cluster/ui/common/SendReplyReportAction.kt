/*
 * Sends the last copilot reply, read from the shared UI state at call time, as an AI_REPORT
 * feedback post. The reported flag is written only on failure, so a successful send leaves it as
 * the caller set it.
 */
package kr.velvabex.cluster.ui.common

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kr.velvabex.cluster.ai.CopilotUiState
import kr.velvabex.cluster.di.AppContainer
import org.json.JSONObject
import kotlin.text.take

/** 사용자 신고 전송. 실패하면 신고 상태를 되돌림. */
private class SendReplyReportAction(
    private val container: AppContainer,
    private val state: State<CopilotUiState>,
    private val reportedReply: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        runCatching {
            val body = JSONObject()
                .put("category", "AI_REPORT")
                .put("title", "AI 코파일럿 답변 신고")
                .put("content", state.value.lastReply.take(500))
                .put("appVersion", "1.6.62-debug")
            container.httpClient.postRaw("/api/v1/app/feedback", body.toString())
        }.onFailure { reportedReply.value = false }
    }
}
