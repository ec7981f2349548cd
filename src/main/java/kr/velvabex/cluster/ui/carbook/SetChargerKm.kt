/*
 * Saves the chargerMaxDetourKm value into settings, copying every other field unchanged.
 */
package kr.velvabex.cluster.ui.carbook

import kr.velvabex.cluster.di.AppContainer

suspend fun setChargerKm(container: AppContainer, km: Int) {
    container.settingsRepo.update { it.copy(chargerMaxDetourKm = km) }
}
