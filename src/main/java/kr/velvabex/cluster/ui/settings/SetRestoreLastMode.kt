/*
 * Sets whether the last mode is restored, through the settings repository's update call.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun setRestoreLastMode(container: AppContainer, on: Boolean) {
    container.settingsRepo.update { it.copy(restoreLastMode = on) }
}
