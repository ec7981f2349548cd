/*
 * Builds a JSON body pairing the current profile VIN with the SENTRY_ON command and posts it to
 * the tesla command endpoint.
 */
package kr.velvabex.cluster.ui.dashboard

import kr.velvabex.cluster.di.AppContainer
import org.json.JSONObject

private suspend fun sendSentryOn(container: AppContainer) {
    // 실패는 무시
    runCatching {
        val vin = container.vehicleRepository.profile.value.vin
        val json = JSONObject()
            .put("vin", vin)
            .put("command", "SENTRY_ON")
            .toString()
        // The response body is never read, so a command the server rejects without an exception
        // goes unnoticed.
        container.httpClient.postRaw("/api/v1/tesla/command", json)
    }
}
