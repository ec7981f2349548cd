/*
 * Switches settings to the extended alert preset in one repository update built from the current
 * settings.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.core.settings.AlertItemKey

/** 확장 프리셋 — 주요 알림 채널을 모두 ON. */
suspend fun applyExtendedAlerts(container: kr.velvabex.cluster.di.AppContainer) {
    // Unlike the default preset, this one never touches the congestion channel; it clears the
    // custom flag and turns voice and map on for six channels.
    container.settingsRepo.update { cur ->
        cur
            .copy(customAlertPreset = false)
            .withAlertChannel(AlertItemKey.SPEED_CAMERA, voiceOn = true, mapOn = true)
            .withAlertChannel(AlertItemKey.REST_AREA, voiceOn = true, mapOn = true)
            .withAlertChannel(AlertItemKey.DROWSY_SHELTER, voiceOn = true, mapOn = true)
            .withAlertChannel(AlertItemKey.EV_CHARGER, voiceOn = true, mapOn = true)
            .withAlertChannel(AlertItemKey.FREEZING_ZONE, voiceOn = true, mapOn = true)
            .withAlertChannel(AlertItemKey.ACCIDENT_ZONE, voiceOn = true, mapOn = true)
    }
}
