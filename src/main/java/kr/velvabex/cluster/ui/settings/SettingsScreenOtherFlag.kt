/*
 * Persists the chargeOtherApps flag from the switch state and leaves the other settings unchanged.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun updateOtherFlag(container: AppContainer, on: Boolean) {
    container.settingsRepo.update { it.copy(chargeOtherApps = on) }
}
