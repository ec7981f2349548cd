/*
 * Stores the boolean as showTeslaMateHud through the suspending settings update.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun applyOnFlagTwo(container: AppContainer, on: Boolean) {
    container.settingsRepo.update { it.copy(showTeslaMateHud = on) }
}
