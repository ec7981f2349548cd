/*
 * Writes the given mode into the aiProviderMode setting, the same field setAiProviderMode updates,
 * and leaves all other settings unchanged.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.di.AppContainer

suspend fun setAiBridgeMode(container: AppContainer, bridge: AiProviderMode) {
    container.settingsRepo.update { current -> current.copy(aiProviderMode = bridge) }
}
