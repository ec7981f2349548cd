/*
 * Replaces the stored notificationAllowedPackages with nextSet as a whole, so an empty set clears it.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun setNextSet(
    container: AppContainer,
    nextSet:   Set<String>,
) {
    container.settingsRepo.update {
        it.copy(notificationAllowedPackages = nextSet)
    }
}
