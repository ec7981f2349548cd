/*
 * Writes featureLevelAForcedFlag2 as given and copies all other settings unchanged.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

@Suppress("MagicNumber")
suspend fun applyFlag2(container: AppContainer, on: Boolean) {
    container.settingsRepo.update { it.copy(featureLevelAForcedFlag2 = on) }
}
