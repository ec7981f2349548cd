/*
 * Flips the stored charger parking preference between ANY and FREE_OR_GRACE.
 */
package kr.velvabex.cluster.ui.pairing

import kr.velvabex.cluster.core.settings.ChargerParkingPref
import kr.velvabex.cluster.di.AppContainer

/**
 * 주차 조건 토글 — ANY 와 FREE_OR_GRACE 를 번갈아 둔다.
 */
suspend fun toggleChargerParkingPref(container: AppContainer) {
    // Any value other than ANY becomes ANY, so repeated calls alternate between the two.
    container.settingsRepo.update { it.copy(chargerParkingPref = if (it.chargerParkingPref == ChargerParkingPref.ANY) ChargerParkingPref.FREE_OR_GRACE else ChargerParkingPref.ANY) }
}
