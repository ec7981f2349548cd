/*
 * Stores featureLevelAForcedFlag10 as given; every other field is copied from the current
 * settings.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

@Suppress("MagicNumber")
suspend fun applyFlag10(container: AppContainer, on: Boolean) {
    container.settingsRepo.update { it.copy(featureLevelAForcedFlag10 = on) }
}
