/*
 * Stores featureLevelAForcedFlag1 as given and keeps every other setting unchanged.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

@Suppress("MagicNumber")
suspend fun applyFlag1(container: AppContainer, on: Boolean) {
    container.settingsRepo.update { it.copy(featureLevelAForcedFlag1 = on) }
}
