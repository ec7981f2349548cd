/*
 * Keeps the dual-phone link's main-sending permission in step with the authentication state.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.flow.FlowCollector
import kr.velvabex.cluster.auth.AuthState

// 로그아웃 시 듀얼폰 MAIN_SENDER 송신 차단
internal class AuthStateCollector(
    private val container: AppContainer,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        // Every state other than LoggedOut allows sending.
        container.dualPhoneLink.setMainSendingAllowed(value !is AuthState.LoggedOut)
    }
}
