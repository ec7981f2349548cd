/*
 * Represents a login outcome as either a session or a coded failure with message.
 */
package kr.velvabex.cluster.auth

/** 로그인의 도메인 결과. */
sealed interface LoginResult {
    data class Success(val session: AuthSession) : LoginResult
    data class Failure(val code: AuthErrorCode, val message: String) : LoginResult
}
