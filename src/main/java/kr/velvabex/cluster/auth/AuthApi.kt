package kr.velvabex.cluster.auth

import kr.velvabex.cluster.core.network.ApiException

/** 인증 백엔드 계약. */
interface AuthApi {
    /** 로컬 ID/비밀번호 로그인. */
    @Throws(ApiException.Parse::class)
    suspend fun login(request: LoginRequest): LoginResponse

    /** Google 로그인. */
    @Throws(ApiException.Parse::class)
    suspend fun loginWithGoogle(request: GoogleLoginRequest): LoginResponse

    /** 세션 확인. */
    @Throws(ApiException.Parse::class)
    suspend fun checkSession(request: SessionCheckRequest): SessionCheckResponse

    /** 탈퇴. */
    @Throws(ApiException.Parse::class)
    suspend fun withdraw(request: WithdrawRequest): WithdrawResponse

    // 로그아웃.
    @Throws(ApiException.Parse::class)
    suspend fun logout(request: LogoutRequest)

    // 약관 동의 제출.
    @Throws(ApiException.Parse::class)
    suspend fun submitConsent(request: ConsentRequest): ConsentResponse

    // 프로필 수정.
    @Throws(ApiException.Parse::class)
    suspend fun updateProfile(request: UpdateProfileRequest): UpdateProfileResponse

    // 마케팅 수신 동의 설정.
    @Throws(ApiException.Parse::class)
    suspend fun setMarketing(request: MarketingRequest): MarketingResponse
}
