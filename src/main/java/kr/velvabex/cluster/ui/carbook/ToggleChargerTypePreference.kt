/*
 * Flips one charger type in the saved preferred-type set through settingsRepo.update, which
 * returns a changed copy.
 */
package kr.velvabex.cluster.ui.carbook

import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.ChargerType
import kr.velvabex.cluster.di.AppContainer

private class ToggleChargerTypePreference(
    val container: AppContainer,
    val type: ChargerType,
) {
    suspend operator fun invoke() {
        container.settingsRepo.update { cur: AppSettings ->
            // Keep at least one preferred type selected
            val next = cur.preferredChargerTypes.toMutableSet()
            // Toggling A in {A, B} gives {B}, but toggling A in {A} leaves {A}.
            if (type in next && next.size > 1) next.remove(type) else next.add(type)
            cur.copy(preferredChargerTypes = next)
        }
    }
}
