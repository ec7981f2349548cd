/*
 * Saves or clears the stored home charger by copying the current settings inside
 * settingsRepo.update, so all other settings fields stay unchanged.
 */
package kr.velvabex.cluster.ui.carbook

import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.di.AppContainer

private suspend fun saveHomeChargerSettings(
    container: AppContainer,
    name: String,
    addr: String,
    lat: Double,
    lon: Double,
) {
    // Both saving and clearing blank homeChargerStatId, so a home charger set through these
    // functions is never linked to a station id.
    container.settingsRepo.update { s ->
        s.copy(
            homeChargerName = name,
            homeChargerAddress = addr,
            homeChargerLat = lat,
            homeChargerLon = lon,
            homeChargerStatId = "",
        )
    }
}

/**
 * Clearing blanks the name and address and sets both coordinates to NaN rather than zero.
 */
private suspend fun clearHomeChargerSettings(container: AppContainer) {
    container.settingsRepo.update { s ->
        s.copy(
            homeChargerName = "",
            homeChargerAddress = "",
            homeChargerLat = Double.NaN,
            homeChargerLon = Double.NaN,
            homeChargerStatId = "",
        )
    }
}
