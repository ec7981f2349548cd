/*
 * Stores the brightness percentage exactly as passed, through the settings repository's update
 * call.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun setBrightnessPercent(container: AppContainer, pct: Int) {
    container.settingsRepo.update { it.copy(brightnessPercent = pct) }
}
