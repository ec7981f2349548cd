/*
 * Every Throwable is caught, including a reply that is not valid JSON, so the last two assignments
 * always run and busy does not stay true.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.core.network.NasHttpClient
import org.json.JSONObject

/**
 * 차량 VIN으로 서버에 Tesla 실시간 텔레메트리 활성화를 요청하고, 응답 메시지(또는 오류 메시지)를
 * feedback에 기록한 뒤 busy 상태를 해제한다.
 */
suspend fun enableTeslaTelemetry(
    client: NasHttpClient,
    vehicleVin: String,
    feedback: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    var msg = "실시간 스트리밍 활성화 실패"
    try {
        val body = JSONObject().put("vin", vehicleVin).toString()
        val res = client.postRaw("/api/v1/tesla/telemetry/enable", body)
        val json = JSONObject(res)
        // A reply without a message key counts as success and shows the default text.
        msg = json.optString("message", "실시간 스트리밍 활성화 완료!")
    } catch (e: Throwable) {
        msg = e.message ?: "실시간 스트리밍 활성화 실패"
    }
    feedback.value = msg
    busy.value = false
}
