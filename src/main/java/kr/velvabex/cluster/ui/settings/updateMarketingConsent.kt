/*
 * Sends a marketing consent choice through the auth repository and reports the outcome through
 * Compose state that the caller observes.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.auth.marketingResultMessage

suspend fun updateMarketingConsent(
    container: AppContainer,
    on: Boolean,
    marketingMsg: MutableState<String>,
    marketingBusy: MutableState<Boolean>,
) {
    // On success, the message is built from the returned agreed flag and update time; on failure,
    // it shows the error's message, or a fixed fallback text when the message is null.
    container.authRepository.setMarketingConsent(on)
        .onSuccess { c ->
            marketingMsg.value = marketingResultMessage(c.agreed, c.updatedAt)
        }
        .onFailure { e ->
            marketingMsg.value = e.message ?: "변경하지 못했습니다."
        }
    // This is reset after either result, so the busy state ends false whether the change succeeded
    // or failed.
    marketingBusy.value = false
}
