/*
 * Unpacks a role, mode and VIN triple and runs an endless loop. The loop fetches cloud telemetry
 * and publishes the parsed result to latestCloudTelemetry every 30 seconds.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.delay
import kr.velvabex.cluster.MainActivity
import kr.velvabex.cluster.core.model.ServiceMode
import kr.velvabex.cluster.core.settings.PhoneRole

// 30초 폴링 루프 — 포그라운드·송신 폰·ESP32 모드에서만 동작, 클러스터 전용 폰은 null 로 클리어
internal class TelemetryPoller(private val container: AppContainer) {

    suspend fun poll(triple: Triple<PhoneRole, ServiceMode, String>) {
        val (role, serviceMode, vin) = triple
        // 클러스터 전용 폰은 폴링 루프 자체를 만들 이유가 없음
        if (role == PhoneRole.CLUSTER_DISPLAY) {
            // Clears any earlier telemetry value so that a cluster-only phone never shows a stale
            // reading.
            container.latestCloudTelemetry.value = null
            return
        }
        while (true) {
            // 송신 폰(MAIN_SENDER)·ESP32 모드는 백그라운드 폴링 허용.
            // 그 외에는 포그라운드일 때만 폴링
            val foregroundOk = MainActivity.isForeground ||
                role == PhoneRole.MAIN_SENDER ||
                serviceMode == ServiceMode.ESP32_BLE
            // runCatching swallows request and parse failures, so a failed round keeps the last
            // value and the loop goes on.
            if (foregroundOk) runCatching {
                // 정규화한 VIN 이 17자일 때만 vin 쿼리 파라미터로 전달, 아니면 파라미터 생략
                val cleaned = vin.trim().uppercase().filter { it.isLetterOrDigit() }
                val params = if (cleaned.length == 17) mapOf("vin" to cleaned) else emptyMap()
                val body = container.httpClient.getRaw("/api/v1/tesla/telemetry", params)
                // A null parse result leaves the previous telemetry in place.
                container.parseCloudTelemetry(body, System.currentTimeMillis())
                    ?.let { container.latestCloudTelemetry.value = it }
            }
            // The wait also runs on skipped rounds, so the foreground state is checked again every
            // 30 seconds.
            delay(30_000)
        }
    }
}
