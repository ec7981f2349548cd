/*
 * Turns gesture control on or off through the settings repository's update call.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun setGestureEnabled(container: AppContainer, on: Boolean) {
    container.settingsRepo.update { it.copy(gestureEnabled = on) }
}
