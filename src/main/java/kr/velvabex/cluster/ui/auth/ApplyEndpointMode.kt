/*
 * Writes one settings field and then clears the POI repository, in that order.
 */
package kr.velvabex.cluster.ui.auth

import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer

/**
 * Persists [mode] and invalidates the POI cache so the next fetch hits the new host.
 */
internal suspend fun applyEndpointMode(
    c: AppContainer,
    mode: EndpointMode,
) {
    c.settingsRepo.update { it.copy(endpointMode = mode) }
    // Cleared after the settings update, not before.
    c.poiRepository.invalidate()
}
