/*
 * Guarded firmware lookup for the settings screen, run inside a coroutine.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.State
import kr.velvabex.cluster.ble.Esp32FirmwareInfo
import kr.velvabex.cluster.di.AppContainer

/** 연결되어 있고 OTA 를 지원하며 최신 펌웨어 정보가 아직 없을 때만 보드 버전과 최신 펌웨어를 조회. */
internal suspend fun refreshEsp32Firmware(
    container: AppContainer,
    isConnected: Boolean,
    bleSupportsOtaState: State<Boolean>,
    esp32LatestFwState: State<Esp32FirmwareInfo?>,
) {
    // Once the latest firmware info is non-null, further calls skip both queries.
    if (isConnected && bleSupportsOtaState.value && esp32LatestFwState.value == null) {
        // The board version is queried before the latest-firmware check, each awaited in turn.
        container.esp32OtaManager.queryBoardVersion()
        container.esp32OtaManager.checkLatestFirmware()
    }
}
