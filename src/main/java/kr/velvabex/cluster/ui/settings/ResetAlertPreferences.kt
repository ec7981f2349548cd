/*
 * Resets alert preferences inside a single settings repository update.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun resetAlertPreferences(container: AppContainer) {
    container.settingsRepo.update { it.resetAlertPreferences() }
}
