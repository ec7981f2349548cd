/*
 * Sets featureLevelAForcedFlag3 to the given value and leaves the remaining settings as stored.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

@Suppress("MagicNumber")
suspend fun applyFlag3(container: AppContainer, on: Boolean) {
    container.settingsRepo.update { it.copy(featureLevelAForcedFlag3 = on) }
}
