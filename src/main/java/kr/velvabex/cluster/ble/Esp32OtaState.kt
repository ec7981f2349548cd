/*
 * Models each stage of an ESP32 self OTA update as one sealed set of states, so an exhaustive when
 * must handle every case from idle through transfer to completion or error.
 */
package kr.velvabex.cluster.ble

/**
 * ESP32 Self OTA 진행 상태.
 */
sealed interface Esp32OtaState {
    data object Idle : Esp32OtaState

    data object Checking : Esp32OtaState

    /** 펌웨어 다운로드 진행률 ([pct]) */
    data class Downloading(val pct: Int) : Esp32OtaState

    /** 전송 진행 상태: 보낸/전체 바이트, 속도 (kbps), 재시도 횟수 */
    data class Transferring(
        val sentBytes: Long,
        val totalBytes: Long,
        val speedKbps: Int,
        val retries: Int,
    ) : Esp32OtaState {
        /** 전체 바이트가 0 이하면 0, 아니면 0..100 으로 제한한 진행률 */
        val pct: Int
            get() = if (totalBytes <= 0) 0 else ((sentBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
    }

    data object Verifying : Esp32OtaState

    data class Completed(val versionName: String) : Esp32OtaState

    /**
     * Failure carries only a text message.
     */
    data class Error(val message: String) : Esp32OtaState
}
