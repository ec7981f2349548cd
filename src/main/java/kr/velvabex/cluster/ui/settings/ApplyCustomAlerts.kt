/*
 * Sets customAlertPreset to true through the repository update, while the two fixed presets set it
 * back to false.
 */
package kr.velvabex.cluster.ui.settings

/** 사용자 정의 프리셋 — 채널별 ON/OFF는 그대로 두고 사용자 정의 플래그만 켠다. */
suspend fun applyCustomAlerts(container: kr.velvabex.cluster.di.AppContainer) {
    container.settingsRepo.update { cur -> cur.copy(customAlertPreset = true) }
}
