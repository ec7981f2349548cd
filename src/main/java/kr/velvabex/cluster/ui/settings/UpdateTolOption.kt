/*
 * Saves the Int half of the chosen tolerance pair as overSpeedToleranceKmh, discarding the label.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun updateTolOption(container: AppContainer, tolOptions: List<Pair<Int, String>>, idx: Int) {
    // idx must lie within tolOptions, or the lookup throws.
    container.settingsRepo.update { it.copy(overSpeedToleranceKmh = tolOptions[idx].first) }
}
