/*
 * Starts a server sync of automation rules each time a logged-in auth state is emitted. Cluster
 * display phones are excluded.
 */
package kr.velvabex.cluster.di

import kr.velvabex.cluster.auth.AuthState
import kr.velvabex.cluster.core.settings.PhoneRole
import kotlinx.coroutines.flow.FlowCollector

internal class AppContainerAuthCollector(
    private val container: AppContainer,
) : FlowCollector<AuthState> {
    override suspend fun emit(authSt: AuthState) {
        // All other states are ignored, and repeated LoggedIn emissions each sync again.
        if (authSt !is AuthState.LoggedIn) return
        // CLUSTER_DISPLAY 모드는 서버 자동화 sync 안 함.
        if (container.settingsRepo.settings.value.phoneRole == PhoneRole.CLUSTER_DISPLAY) return
        container.automationRepository.syncFromServer()
    }
}
