/*
 * Holds the signed-in user's identity and token, with derived flags for admin role and Google
 * sign-in.
 */
package kr.velvabex.cluster.auth

/** 로컬 계정 + Google 계정 공통 세션 정보. */
data class AuthSession(
    val username: String,
    val displayName: String,
    val role: String,
    val token: String?,
    val loggedInAtMs: Long,
    val authProvider: String = "local",
    val pictureUrl: String = "",
) {
    val isAdmin: Boolean get() = role.equals("admin", ignoreCase = true)
    val isGoogle: Boolean get() = authProvider.equals("google", ignoreCase = true) || username.contains("@")
}
