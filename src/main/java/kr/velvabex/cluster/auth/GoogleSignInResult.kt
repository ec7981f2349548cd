package kr.velvabex.cluster.auth

/**
 * Google Sign-In(Credential Manager) 호출 결과.
 */
sealed interface GoogleSignInResult {
    /** 사용자가 계정을 선택했고 ID Token 획득. */
    data class Success(
        val idToken: String,
        val email: String,
        val displayName: String?,
    ) : GoogleSignInResult

    /** 사용자가 시트를 닫음. */
    data object Cancelled : GoogleSignInResult

    /** OAuth 설정 누락 또는 Google 측 오류. */
    data class Error(val message: String) : GoogleSignInResult
}
