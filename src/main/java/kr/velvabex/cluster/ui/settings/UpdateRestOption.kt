/*
 * Saves the Int half of the chosen rest option pair as restIntervalMin.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

private suspend fun updateRestOption(container: AppContainer, restOpts: List<Pair<Int, String>>, idx: Int) {
    // idx must lie within restOpts, or the lookup throws.
    container.settingsRepo.update { it.copy(restIntervalMin = restOpts[idx].first) }
}
