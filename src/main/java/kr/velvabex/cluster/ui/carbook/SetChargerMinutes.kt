/*
 * Saves the charger minutes value into settings, copying other fields unchanged.
 */
package kr.velvabex.cluster.ui.carbook

import kr.velvabex.cluster.di.AppContainer

suspend fun setChargerMinutes(container: AppContainer, mins: Int) {
    container.settingsRepo.update { it.copy(chargerMinGraceMinutes = mins) }
}
