/*
 * Writes allowAll into notificationAllowAllApps through the repository's update and keeps the other settings
 * fields.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun setAllowAll(
    container: AppContainer,
    allowAll:  Boolean,
) {
    container.settingsRepo.update {
        it.copy(notificationAllowAllApps = allowAll)
    }
}
