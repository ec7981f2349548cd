/*
 * Saves the Int half of the chosen pair as evChargerLowBatteryPct.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun updateEvOption(container: AppContainer, evOpts: List<Pair<Int, String>>, idx: Int) {
    // idx must lie within evOpts, or the lookup throws.
    container.settingsRepo.update { it.copy(evChargerLowBatteryPct = evOpts[idx].first) }
}
