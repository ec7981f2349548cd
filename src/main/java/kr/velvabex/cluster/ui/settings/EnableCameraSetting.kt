/*
 * Switches the camera setting on; nothing here ever switches it off.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

suspend fun enableCameraSetting(container: AppContainer) {
    container.settingsRepo.update {
        it.copy(

            cameraEnabled = true

        )
    }
}
