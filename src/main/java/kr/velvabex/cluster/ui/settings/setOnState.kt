/*
 * Saves the on flag as cameraAlertEnabled and copies every other settings field unchanged.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun setOnState(
    container: AppContainer,
    on:        Boolean,
) {
    container.settingsRepo.update {
        it.copy(cameraAlertEnabled = on)
    }
}
