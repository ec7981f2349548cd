/*
 * Implements AuthApi in memory against three fixed accounts so the login flow can run without a
 * server. Calls share only the read-only users map keyed by username, and nothing is stored
 * between calls, so logout, profile, withdrawal and consent requests never change later results.
 * Only login and Google login wait 350 ms before answering; the other calls return at once.
 */
package kr.velvabex.cluster.auth

import java.time.Instant
import kotlinx.coroutines.delay

/**
 * 백엔드 없이 동작하는 Mock. 계정:
 *  - demo / demo1234  (일반)
 *  - admin / admin1234 (관리자)
 *  - stopped / 1234    (이용중지 → ACCOUNT_DISABLED 응답)
 */
class MockAuthApi : AuthApi {
    private data class MockUser(val pw: String, val account: UserAccount)

    private val users = mapOf(
        "demo" to MockUser(
            "demo1234",
            UserAccount(username = "demo", name = "데모 사용자", role = "user"),
        ),
        "admin" to MockUser(
            "admin1234",
            UserAccount(username = "admin", name = "총괄 관리자", role = "admin"),
        ),
        "stopped" to MockUser(
            "1234",
            UserAccount(username = "stopped", name = "정지 계정", role = "user", status = "disabled"),
        ),
    )

    override suspend fun login(request: LoginRequest): LoginResponse {
        delay(350)
        /**
         * Only the username is trimmed, so " demo " finds the demo account, while the password
         * must match exactly.
         */
        val user = users[request.username.trim()]
            ?: return LoginResponse(false, code = "INVALID_CREDENTIALS", message = "존재하지 않는 사용자 계정입니다.")
        if (user.pw != request.password) {
            return LoginResponse(false, code = "INVALID_CREDENTIALS", message = "비밀번호가 올바르지 않습니다.")
        }
        /**
         * This runs after the password check, so a wrong password on the stopped account still
         * yields INVALID_CREDENTIALS; any status other than exactly "active" yields
         * ACCOUNT_DISABLED.
         */
        if (user.account.status != "active") {
            return LoginResponse(false, code = "ACCOUNT_DISABLED", message = null)
        }
        return LoginResponse(
            true,
            message = "로그인 성공",
            user = user.account,
            token = "mock-token-${user.account.username}",
        )
    }

    override suspend fun loginWithGoogle(request: GoogleLoginRequest): LoginResponse {
        delay(350)
        // The request is ignored and every Google login returns the demo account.
        val demo = users["demo"]!!.account
        return LoginResponse(true, user = demo, token = "mock-google-token", message = "Google 로그인 성공(목업)")
    }

    override suspend fun checkSession(request: SessionCheckRequest): SessionCheckResponse {
        // Unlike login, the username is not trimmed here, and an unknown name reports
        // ACCOUNT_DISABLED.
        val user = users[request.username]
        if (user == null) {
            return SessionCheckResponse(valid = false, code = "ACCOUNT_DISABLED")
        }
        return SessionCheckResponse(
            valid = user.account.status == "active",
            user = user.account,
        )
    }

    override suspend fun logout(request: LogoutRequest) { /* no-op */ }

    override suspend fun updateProfile(request: UpdateProfileRequest): UpdateProfileResponse =
        UpdateProfileResponse(true, "저장됨")

    override suspend fun withdraw(request: WithdrawRequest): WithdrawResponse =
        WithdrawResponse(true, "회원탈퇴가 완료되었습니다.")

    override suspend fun submitConsent(request: ConsentRequest): ConsentResponse =
        ConsentResponse(true, consentVersion = request.version, marketingAgreed = request.items["marketing"] == true)

    override suspend fun setMarketing(request: MarketingRequest): MarketingResponse =
        MarketingResponse(
            ok = true,
            marketingAgreed = request.agreed,
            marketingUpdatedAt = Instant.now().toString(),
        )
}
