/*
 * Saves the on flag as alertSpeedCamOn and copies every other settings field unchanged.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun setOnState(
    container: AppContainer,
    on:        Boolean,
) {
    container.settingsRepo.update {
        it.copy(alertSpeedCamOn = on)
    }
}
