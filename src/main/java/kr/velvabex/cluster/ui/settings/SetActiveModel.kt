/*
 * Stores modelId as the Gemini model without checking it against the API.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun setActiveModel(container: AppContainer, modelId: String) {
    container.settingsRepo.update {
        it.copy(aiModelId = modelId)
    }
}
