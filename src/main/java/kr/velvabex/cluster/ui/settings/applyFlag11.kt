/*
 * Writes featureLevelAForcedFlag11 as given, and every other field is copied from the stored
 * settings.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

@Suppress("MagicNumber")
suspend fun applyFlag11(container: AppContainer, on: Boolean) {
    container.settingsRepo.update { it.copy(featureLevelAForcedFlag11 = on) }
}
