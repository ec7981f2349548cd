/*
 * Persists whether charge automation is enabled and copies the other settings unchanged.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun updateEnableFlag(container: AppContainer, on: Boolean) {
    container.settingsRepo.update { it.copy(chargeAutomationEnabled = on) }
}
