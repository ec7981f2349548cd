/*
 * Sends a named BLE command for a VIN to the tesla command endpoint and reports through Compose
 * states: feedback gets the server message or error text, a woken vehicle increments the daily
 * wake count, and busy is cleared.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.core.network.NasHttpClient
import kr.velvabex.cluster.vehicle.TeslaTelemetryProto
import org.json.JSONObject

@Suppress("LongParameterList", "TooGenericExceptionCaught")
private suspend fun sendTeslaBleCommand(
    client: NasHttpClient,
    command: TeslaTelemetryProto.TeslaBleCommand,
    vin: String,
    dailyWakeUsed: MutableState<Int>,
    feedback: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val json = JSONObject().put("vin", vin).put("command", command.name).toString()
        val resp = client.postRaw("/api/v1/tesla/command", json)
        val obj = JSONObject(resp)
        // A missing wokeUp key counts as no wake, so the counter stays unchanged.
        val wakedUp = obj.optBoolean("wokeUp", false)
        if (wakedUp) {
            dailyWakeUsed.value = dailyWakeUsed.value + 1
        }
        // With no message key, the command label plus completion text is shown instead.
        feedback.value = obj.optString("message", "${command.label} 원격 완료")
    }.onFailure { t ->
        feedback.value = t.message ?: "원격 명령 실패"
    }
    // This runs after success or failure, so the caller's busy flag is released either way.
    busy.value = false
}
