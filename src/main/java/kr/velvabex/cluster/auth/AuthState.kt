/*
 * Three-way authentication status; LoggedOut optionally carries a reason, which is null by
 * default.
 */
package kr.velvabex.cluster.auth

// 인증 상태.
sealed interface AuthState {
    data object Loading : AuthState
    data class LoggedIn(val session: AuthSession) : AuthState
    data class LoggedOut(val reason: String? = null) : AuthState
}
