/*
 * Saves the charger percentage into settings, copying every other field unchanged.
 */
package kr.velvabex.cluster.ui.carbook

import kr.velvabex.cluster.di.AppContainer

suspend fun setChargerPercent(container: AppContainer, pct: Int) {
    container.settingsRepo.update { it.copy(evChargerLowBatteryPct = pct) }
}
