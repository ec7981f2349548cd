/*
 * Clears the stored Gemini API key by writing an empty string.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun resetStoredString(container: AppContainer) {
    container.settingsRepo.update {
        it.copy(aiApiKey = "")
    }
}
