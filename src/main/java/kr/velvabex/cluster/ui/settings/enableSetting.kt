/*
 * Marks setup as complete in settings, and calling it again leaves the value true.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun enableSetting(container: AppContainer) {
    container.settingsRepo.update {
        it.copy(
            setupComplete = true,
        )
    }
}
