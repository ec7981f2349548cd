/*
 * Stores the boolean as bpmEnabled through the suspending settings update.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun applyOnFlag(
    container: AppContainer,
    on: Boolean,
) {
    container.settingsRepo.update {
        it.copy(bpmEnabled = on)
    }
}
