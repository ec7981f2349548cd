/*
 * Switches keep-screen-on on or off through the settings repository's update call.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun setKeepScreenOn(container: AppContainer, on: Boolean) {
    container.settingsRepo.update { it.copy(keepScreenOn = on) }
}
