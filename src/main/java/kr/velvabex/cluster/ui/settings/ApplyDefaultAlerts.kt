/*
 * Switches settings to the default alert preset in one repository update, turning speed-camera and
 * congestion alerts fully on and rest-area and drowsy-shelter alerts fully off.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.core.settings.AlertItemKey

/** 기본 프리셋. */
suspend fun applyDefaultAlerts(container: kr.velvabex.cluster.di.AppContainer) {
    container.settingsRepo.update { cur ->
        cur
            .copy(customAlertPreset = false)
            .withAlertChannel(AlertItemKey.SPEED_CAMERA, audio = true, visual = true)
            .withAlertChannel(AlertItemKey.TRAFFIC_CONGESTION, audio = true, visual = true)
            .withAlertChannel(AlertItemKey.REST_AREA, audio = false, visual = false)
            .withAlertChannel(AlertItemKey.DROWSY_SHELTER, audio = false, visual = false)
    }
}
