/*
 * Saves the on flag as alertSectionCamOn and leaves the other settings fields as they were.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun setOnStateAlt(
    container: AppContainer,
    on:        Boolean,
) {
    container.settingsRepo.update {
        it.copy(alertSectionCamOn = on)
    }
}
