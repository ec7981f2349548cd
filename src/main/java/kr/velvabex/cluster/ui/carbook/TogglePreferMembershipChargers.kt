/*
 * Inverts the stored preference by reading the current value inside the update lambda and saving
 * the copied settings.
 */
package kr.velvabex.cluster.ui.carbook

import kr.velvabex.cluster.di.AppContainer

/**
 * 멤버십 충전기 우선 사용 토글.
 */
suspend fun togglePreferMembershipChargers(container: AppContainer) {
    container.settingsRepo.update {
        it.copy(preferMembershipChargers = !it.preferMembershipChargers)
    }
}
