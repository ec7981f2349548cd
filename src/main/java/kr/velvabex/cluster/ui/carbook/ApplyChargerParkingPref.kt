/*
 * Saves the given charger parking preference into settings, copying the current settings so only
 * that field changes.
 */
package kr.velvabex.cluster.ui.carbook

import kr.velvabex.cluster.core.settings.ChargerParkingPref
import kr.velvabex.cluster.di.AppContainer

suspend fun applyChargerParkingPref(container: AppContainer, pref: ChargerParkingPref) {
    container.settingsRepo.update { it.copy(chargerParkingPref = pref) }
}
