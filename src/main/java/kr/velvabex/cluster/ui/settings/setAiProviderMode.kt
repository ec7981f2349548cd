/*
 * Stores the chosen AI provider mode in settings, copying the current settings so all other fields
 * stay unchanged.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.di.AppContainer

suspend fun setAiProviderMode(container: AppContainer, mode: AiProviderMode) {
    container.settingsRepo.update { current -> current.copy(aiProviderMode = mode) }
}
