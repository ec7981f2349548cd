/*
 * Unconditional latest-firmware lookup, without the connection or OTA checks of
 * refreshEsp32Firmware.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

/** 최신 펌웨어 정보 조회. */
internal suspend fun checkEsp32Firmware(container: AppContainer) {
    container.esp32OtaManager.checkLatestFirmware()
}
