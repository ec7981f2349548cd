/*
 * Toggles one charger type in the preferred set while keeping at least one type selected.
 */
package kr.velvabex.cluster.ui.pairing

import kr.velvabex.cluster.core.settings.ChargerType
import kr.velvabex.cluster.di.AppContainer

/**
 * 충전 종류 토글 — 마지막 선택이 빠지는 건 막는다(선택 0개 금지).
 */
suspend fun toggleChargerType(container: AppContainer, type: ChargerType) {
    container.settingsRepo.update {
        val next = it.preferredChargerTypes.toMutableSet()
        // With {A} selected, toggling A keeps {A}; with {A, B}, it gives {B}; an absent type is
        // added.
        if (next.contains(type) && next.size > 1) {
            next.remove(type)
        } else {
            next.add(type)
        }
        it.copy(preferredChargerTypes = next)
    }
}
