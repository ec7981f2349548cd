/*
 * Turns the charger setting on or off by copying settings with evChargerAlertEnabled replaced.
 */
package kr.velvabex.cluster.ui.carbook

import kr.velvabex.cluster.di.AppContainer

suspend fun setChargerEnabled(container: AppContainer, on: Boolean) {
    container.settingsRepo.update { it.copy(evChargerAlertEnabled = on) }
}
