/*
 * Posts a persona suggestion from the trimmed title and prompt, then reports the outcome in
 * statusMsg; on success it clears both inputs and reloads catalog and requests.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.core.network.NasHttpClient
import org.json.JSONObject

internal suspend fun submitPersonaRequest(
    httpClient: NasHttpClient,
    submitting: MutableState<Boolean>,
    desiredTitle: MutableState<String>,
    promptText: MutableState<String>,
    statusMsg: MutableState<String>,
    loading: MutableState<Boolean>,
    catalog: MutableState<List<PersonaStoreCatalogItem>>,
    requests: MutableState<List<PersonaStoreRequestItem>>
) {
    // Set before posting; the finally block resets it even when postRaw or the refresh throws.
    submitting.value = true
    try {
        val postBody = JSONObject().apply {
            put("desiredTitle", desiredTitle.value.trim())
            put("prompt", promptText.value.trim())
        }.toString()
        val responseStr = httpClient.postRaw("/api/v1/persona-store/requests", postBody)
        // A non-JSON body becomes null instead of throwing, so it takes the failure branch with
        // the default message.
        val json = runCatching { JSONObject(responseStr) }.getOrNull()
        if (json?.optBoolean("success", false) == true) {
            desiredTitle.value = ""
            promptText.value = ""
            statusMsg.value = "✅ 제안이 접수되었습니다! AI 심사 및 음성 생성이 자동으로 진행됩니다."
            // Runs inside the try, so a refresh exception replaces the success message with the
            // error text.
            refreshData(httpClient, loading, catalog, requests, statusMsg)
        } else {
            statusMsg.value = "제출 실패: ${json?.optString("error")?.takeIf { it.isNotEmpty() } ?: "서버 응답 오류"}"
        }
    } catch (e: Exception) {
        statusMsg.value = "제출 오류: ${e.message}"
    } finally {
        submitting.value = false
    }
}
