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
            .withAlertChannel(AlertItemKey.SPEED_CAMERA, audio = true, visual = true)
            .withAlertChannel(AlertItemKey.REST_AREA, audio = true, visual = true)
            .withAlertChannel(AlertItemKey.DROWSY_SHELTER, audio = true, visual = true)
            .withAlertChannel(AlertItemKey.EV_CHARGER, audio = true, visual = true)
            .withAlertChannel(AlertItemKey.FREEZING_ZONE, audio = true, visual = true)
            .withAlertChannel(AlertItemKey.ACCIDENT_ZONE, audio = true, visual = true)
    }
}
