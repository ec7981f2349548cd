/*
 * Classifies network-layer failures into one sealed hierarchy: unreachable server, HTTP error
 * status, expired authentication, malformed JSON or bad configuration, each with a Korean
 * user-facing message and, where relevant, the cause or response body.
 */
package kr.velvabex.cluster.core.network

sealed class ApiException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** 서버에 도달 못함 (I/O 실패). */
    class Network(cause: Throwable) : ApiException("서버에 연결할 수 없습니다. (${cause.message})", cause)

    /** HTTP 오류 응답. */
    class Http(val code: Int, val body: String?) : ApiException("서버 오류 (HTTP $code)")

    /** 401 — 인증 실패. */
    class Unauthorized(val body: String?) : ApiException("인증이 만료되었습니다.")

    /** JSON 직렬화/역직렬화 실패. */
    class Parse(cause: Throwable) : ApiException("응답 형식 오류: ${cause.message}", cause)

    /** 설정 문제 (잘못된 서버 주소 등). */
    class Config(message: String) : ApiException(message)
}
