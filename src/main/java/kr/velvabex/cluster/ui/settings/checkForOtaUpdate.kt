/*
 * Asks the container's OTA manager to check for an update, passing false.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

suspend fun checkForOtaUpdate(container: AppContainer) {
    container.otaManager.checkForUpdate(false)
}
