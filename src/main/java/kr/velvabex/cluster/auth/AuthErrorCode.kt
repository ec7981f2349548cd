/*
 * Maps server error code strings to enum entries whose defaultMessage is the Korean text shown to
 * the user.
 */
package kr.velvabex.cluster.auth

/**
 * 인증 에러 코드 → 사용자 메시지 매핑.
 */
enum class AuthErrorCode(val defaultMessage: String) {
    INVALID_CREDENTIALS("아이디 또는 비밀번호가 올바르지 않습니다."),
    ACCOUNT_DISABLED("사용할 수 없는 아이디입니다. (관리자에 의해 정지됨)"),
    INVALID_ROLE("접속 권한이 없는 계정입니다."),
    DUPLICATE_LOGIN("다른 기기에서 로그인되어 로그아웃되었습니다."),
    ACCOUNT_EXPIRED("계정 사용 기간이 만료되었습니다."),
    APP_NOT_ALLOWED("이 앱을 사용할 수 있는 권한이 없는 계정입니다."),
    NETWORK("서버에 연결할 수 없습니다. 네트워크/서버 주소를 확인하세요."),
    UNKNOWN("알 수 없는 오류가 발생했습니다.");

    /**
     * Matching is exact and case-sensitive on the entry name, so null, "invalid_credentials" or
     * any unlisted string yields UNKNOWN.
     */
    companion object {
        /** 에러 문자열 → 에러 코드. 열거 이름과 일치하면 매칭, 아니면 UNKNOWN. */
        fun from(code: String?): AuthErrorCode = entries.firstOrNull { it.name == code } ?: UNKNOWN
    }
}
