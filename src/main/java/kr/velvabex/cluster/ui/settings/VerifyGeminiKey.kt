/*
 * Checks a Gemini API key against a model and, on success, saves the key and the returned model
 * and switches the provider to the Gemini API. The two MutableState values carry the busy flag and
 * status text shown while this runs.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.ai.GeminiApiHelper
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.di.AppContainer

internal suspend fun verifyGeminiKey(
    cleanKey: String,
    activeModel: String,
    geminiBusy: MutableState<Boolean>,
    geminiTestMsg: MutableState<String>,
    container: AppContainer,
) {
    // Busy is set before the suspend call and cleared only after fold has handled either outcome.
    geminiBusy.value = true
    geminiTestMsg.value = "Google Gemini API 연결 확인 중..."
    // The stored model comes from the success result, not from activeModel.
    val res = GeminiApiHelper.verifyApiKey(cleanKey, activeModel)
    res.fold(
        onSuccess = { 
            val (model, summary) = it
            // A verified key switches the provider to the Gemini API and stores the working model
            container.settingsRepo.update { s -> 
                s.copy(
                    aiProviderMode = AiProviderMode.GEMINI_API,
                    aiApiKey = cleanKey, 
                    aiModelId = model
                ) 
            }
            geminiTestMsg.value = summary
        },
        onFailure = { geminiTestMsg.value = it.message ?: "Gemini 키 검증 실패" }
    )
    geminiBusy.value = false
}
