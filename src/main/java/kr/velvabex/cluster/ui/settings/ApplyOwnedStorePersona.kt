/*
 * Activates an owned store persona in persisted settings.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.di.AppContainer

private suspend fun applyOwnedStorePersona(container: AppContainer, cp: OwnedStorePersona) {
    // aiPersona resets to DEFAULT while the store fields hold the selection, and enabled ids are
    // left unchanged.
    container.settingsRepo.update {
        it.copy(
            aiPersona = AiPersona.DEFAULT,
            customPersonaId = cp.id,
            customPersonaLabel = cp.title,
            customPersonaDesc = cp.description,
        )
    }
}
