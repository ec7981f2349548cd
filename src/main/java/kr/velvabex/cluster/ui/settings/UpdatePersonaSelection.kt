/*
 * Enables a store persona in persisted settings and makes it active, either as a matching built-in
 * persona or as a store persona.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.di.AppContainer

internal suspend fun updatePersonaSelection(
    container: AppContainer,
    normId: String,
    builtIn: AiPersona?,
    item: PersonaStoreCatalogItem,
) {
    container.settingsRepo.update { cur ->
        val nextEnabled = cur.enabledStorePersonaIds + normId
        // A built-in match becomes aiPersona and the store persona fields are cleared.
        if (builtIn != null) {
            cur.copy(
                aiPersona = builtIn,
                customPersonaId = "",
                customPersonaLabel = "",
                customPersonaDesc = "",
                enabledStorePersonaIds = nextEnabled,
            )
        } else {
            // Otherwise aiPersona resets to DEFAULT and the store fields are filled, with a blank
            // title falling back to normId.
            cur.copy(
                aiPersona = AiPersona.DEFAULT,
                customPersonaId = normId,
                customPersonaLabel = item.title.ifBlank { normId },
                customPersonaDesc = item.description,
                enabledStorePersonaIds = nextEnabled,
            )
        }
    }
}
