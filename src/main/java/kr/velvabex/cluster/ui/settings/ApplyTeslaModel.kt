/*
 * Stores the chosen TeslaCarModel as teslaCarModel, leaving other settings fields unchanged
 * through copy.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.core.settings.TeslaCarModel
import kr.velvabex.cluster.di.AppContainer

internal suspend fun applyTeslaModel(container: AppContainer, model: TeslaCarModel) {
    container.settingsRepo.update { it.copy(teslaCarModel = model) }
}
