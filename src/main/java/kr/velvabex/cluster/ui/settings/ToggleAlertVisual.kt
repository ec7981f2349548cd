/*
 * Inverts one alert's visual flag inside a settings update and leaves its audio flag unchanged.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.core.settings.AlertChannelConfig
import kr.velvabex.cluster.core.settings.AlertItemKey
import kr.velvabex.cluster.di.AppContainer

internal suspend fun toggleAlertVisual(container: AppContainer, key: AlertItemKey) {
    container.settingsRepo.update { cur ->
        val c = cur.alertChannels[key] ?: AlertChannelConfig(key.defaultVisual, key.defaultAudio)
        cur.withAlertChannel(key, !c.visual, c.audio)
    }
}
