/*
 * Implements AuthApi over the app's backend: each call is one JSON POST through NasHttpClient,
 * which reads the active base URL and the bearer token on every request.
 */
package kr.velvabex.cluster.auth

import kr.velvabex.cluster.core.network.NasHttpClient

/** 인증 백엔드(NAS) HTTP 구현. */
class HttpAuthApi(private val http: NasHttpClient) : AuthApi {
    override suspend fun login(request: LoginRequest): LoginResponse =
        http.post<LoginRequest, LoginResponse>("/api/v1/auth/login", request)

    override suspend fun loginWithGoogle(request: GoogleLoginRequest): LoginResponse =
        http.post<GoogleLoginRequest, LoginResponse>("/api/v1/auth/google", request)

    override suspend fun checkSession(request: SessionCheckRequest): SessionCheckResponse =
        http.post<SessionCheckRequest, SessionCheckResponse>("/api/v1/auth/session", request)

    override suspend fun withdraw(request: WithdrawRequest): WithdrawResponse =
        http.post<WithdrawRequest, WithdrawResponse>("/api/v1/auth/withdraw", request)

    override suspend fun logout(request: LogoutRequest) {
        http.post<LogoutRequest, OkResponse>("/api/v1/auth/logout", request)
    }

    override suspend fun submitConsent(request: ConsentRequest): ConsentResponse =
        http.post<ConsentRequest, ConsentResponse>("/api/v1/auth/consent", request)

    override suspend fun updateProfile(request: UpdateProfileRequest): UpdateProfileResponse =
        http.post<UpdateProfileRequest, UpdateProfileResponse>("/api/v1/auth/profile", request)

    override suspend fun setMarketing(request: MarketingRequest): MarketingResponse =
        http.post<MarketingRequest, MarketingResponse>("/api/v1/auth/marketing", request)
}
