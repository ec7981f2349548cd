/*
 * Flips the stored sound setting to the opposite of its current value.
 */
package kr.velvabex.cluster.ui.dashboard

import kr.velvabex.cluster.di.AppContainer

internal suspend fun toggleSound(container: AppContainer) {
    container.settingsRepo.update { current -> current.copy(soundEnabled = !current.soundEnabled) }
}
