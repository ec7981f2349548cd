/*
 * Selects a built-in AI persona in persisted settings.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.di.AppContainer

internal suspend fun setAiPersona(container: AppContainer, persona: AiPersona) {
    // Blanks the active store persona id, title and description alongside the new choice.
    container.settingsRepo.update {
        it.copy(
            aiPersona = persona,
            customPersonaId = "",
            customPersonaLabel = "",
            customPersonaDesc = "",
        )
    }
}
