/*
 * Turns the dual-phone UI setting on or off, copying all other settings unchanged.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

suspend fun setSettingsFlag(container: AppContainer, on: Boolean) {
    container.settingsRepo.update {
        it.copy(

            enableDualPhoneUi = on

        )
    }
}
