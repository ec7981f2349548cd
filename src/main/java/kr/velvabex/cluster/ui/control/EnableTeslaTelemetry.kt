/*
 * Posts the VIN as JSON to the NAS telemetry endpoint and shows the server's message or the error
 * text through feedback.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.core.network.NasHttpClient
import org.json.JSONObject

/** Tesla VIN을 NAS에 전달해 실시간 스트리밍 활성화를 요청하고, 끝나면 busy 상태를 해제한다. */
internal suspend fun enableTeslaTelemetry(
    client: NasHttpClient,
    vin: String,
    feedback: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val body = JSONObject().apply { put("vin", vin) }.toString()
        val response = client.postRaw("/api/v1/tesla/telemetry/enable", body)
        feedback.value = JSONObject(response).optString("message", "실시간 스트리밍 활성화 완료!")
    }.onFailure {
        feedback.value = it.message ?: "실시간 스트리밍 활성화 실패"
    }
    // Runs after both success and failure, so busy is always cleared.
    busy.value = false
}
