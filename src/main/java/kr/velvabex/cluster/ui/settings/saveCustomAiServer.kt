/*
 * Saves the custom AI server URL, model and API key from Compose text state into settings, then
 * posts a confirmation message.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.di.AppContainer

suspend fun saveCustomAiServer(
    container: AppContainer,
    customUrl: MutableState<String>,
    customModel: MutableState<String>,
    customKey: MutableState<String>,
    customSavedMsg: MutableState<String>,
) {
    // Each value is trimmed, so leading or trailing spaces typed into a field are not stored, and
    // copy keeps every other setting as it was.
    container.settingsRepo.update { current ->
        current.copy(
            aiCustomBaseUrl = customUrl.value.trim(),
            aiCustomModelId = customModel.value.trim(),
            aiCustomApiKey = customKey.value.trim(),
        )
    }
    // This is set only after update returns, so the confirmation follows the write.
    customSavedMsg.value = "개인 AI 서버 설정이 저장되었습니다."
}
