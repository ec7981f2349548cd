/*
 * Keeps the app's authentication state (logged out, logged in, or still loading) and publishes it,
 * together with profile-setup, consent and marketing-consent flags, as StateFlows for observers.
 * At startup it restores a stored session from SessionStore, waits for awaitSettingsReady, then
 * checks that session with the server. Login, Google login and offline cluster mode run under one
 * mutex, build an AuthSession from the response, set currentToken, save or clear the stored copy,
 * and then switch state to LoggedIn. Later verification, profile and withdrawal calls read the
 * session back from state, and logout resets every flow and clears the stored session.
 */
package kr.velvabex.cluster.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kr.velvabex.cluster.core.network.ApiException

/**
 * 인증 상태의 단일 소스(SSOT).
 *
 * 로컬에 저장된 세션은 [SessionStore]에서 불러오고, 서버 세션 검증 결과에 따라 갱신하거나 로그아웃한다.
 */
class AuthRepository(
    private val apiProvider: () -> AuthApi,
    private val sessionStore: SessionStore,
    private val deviceIdProvider: DeviceIdProvider,
    private val appId: String,
    private val appVersion: String,
    private val scope: CoroutineScope,
    /**
     * 서버 세션 검증 전 설정 로드 대기(웜업).
     * - 기본: 즉시 반환
     */
    private val awaitSettingsReady: suspend () -> Unit = {}
) {
    // Starts as Loading and leaves it only when the init coroutine has read SessionStore, so
    // observers can tell "not yet known" apart from LoggedOut.
    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    // Set to true only by a Google login whose response reports a new user, and reset by
    // completeProfileSetup, logout, withdrawAccount and finalizeWithdrawal.
    private val _needsProfileSetup = MutableStateFlow(false)
    val needsProfileSetup: StateFlow<Boolean> = _needsProfileSetup.asStateFlow()

    /** 서버가 요구하는 최신 동의 버전. null 이면 동의가 필요하지 않은 상태. */
    private val _pendingConsentVersion = MutableStateFlow<String?>(null)
    // Filled from login and verification responses by updateConsentRequirement, and cleared by a
    // successful submitConsent or by logout.
    val pendingConsentVersion: StateFlow<String?> = _pendingConsentVersion.asStateFlow()

    /** 마케팅 정보 수신 동의 상태 (null = 미확인). */
    private val _marketingConsent = MutableStateFlow<MarketingConsent?>(null)
    // Replaced after every login, verification and consent call that returns user or consent data,
    // and reset to null on logout.
    val marketingConsent: StateFlow<MarketingConsent?> = _marketingConsent.asStateFlow()

    /**
     * 현재 세션의 토큰.
     * - 로그아웃 상태면 null
     */
    @Volatile
    var currentToken: String? = null
        // Volatile so a write made in one coroutine or thread is visible to readers elsewhere,
        // because login, verifySession, logout and withdrawal all write it and only the login
        // paths hold the mutex.
        private set

    // Guards only login, loginWithGoogle and enterOfflineClusterMode, so two of these cannot
    // interleave their writes to currentToken, SessionStore and state; verifySession, logout and
    // the profile calls do not take it.
    private val mutex = Mutex()
    // Handle of the periodic verification loop, kept so startSessionWatch can see that a loop is
    // already running and stopSessionWatch can cancel it.
    private var watchJob: Job? = null

    /**
     * 로컬 세션을 먼저 불러와 로그인 상태를 복원하고,
     * 웜업 완료를 기다린 다음 서버 세션 검증을 수행한다.
     */
    init {
        // Runs asynchronously in the supplied scope, so state can still be Loading right after
        // construction.
        scope.launch {
            val local = sessionStore.load()
            // With no stored session there is nothing to verify, so state goes straight to
            // LoggedOut and no server call is made.
            if (local == null) {
                _state.value = AuthState.LoggedOut()
                return@launch
            }

            // 로컬 세션은 "UI 로그인 유지"용으로만 사용
            currentToken = local.token
            _state.value = AuthState.LoggedIn(local)

            // 서버 검증(API 호출)은 웜업 이후 수행
            awaitSettingsReady()

            // Exceptions do not escape here because verifySession catches ApiException itself;
            // only an invalid or unauthorized reply ends in logout.
            verifySession() // 서버가 세션을 무효로 판단하면 로그아웃
        }
    }

    /** 약관/마케팅 동의 상태를 갱신한다. */
    private fun updateConsentRequirement(
        required: String?,
        user: UserAccount
    ) {
        // A blank required version, or one equal to the user's accepted version, leaves nothing
        // pending; for example required "v2" with user.consentVersion "v1" sets pending "v2",
        // while "v1" with "v1" sets null.
        _pendingConsentVersion.value = required?.takeIf { it.isNotBlank() && it != user.consentVersion }
        _marketingConsent.value = MarketingConsent(user.marketingAgreed, user.marketingUpdatedAt)
    }

    /** 온보딩/로그인 후 동의 제출. marketing 은 별도 선택 항목. */
    suspend fun submitConsent(marketing: Boolean): Result<MarketingConsent> {
        val version = _pendingConsentVersion.value
            ?: return Result.success(_marketingConsent.value ?: MarketingConsent(false, ""))
        // Every failure, whether network or server rejection, becomes Result.failure, and the
        // consent flows are left untouched in that case.
        return runCatching {
            val api = apiProvider()
            val res = api.submitConsent(
                ConsentRequest(
                    version,
                    mapOf(
                        "terms" to true,
                        "privacy" to true,
                        "location" to true,
                        "ageOver14" to true,
                        "marketing" to marketing
                    )
                )
            )
            // check throws IllegalStateException carrying the server message or the fallback text,
            // and runCatching turns that into the returned failure.
            check(res.ok) { res.message ?: "동의 내용을 저장하지 못했습니다. 잠시 후 다시 시도해 주세요." }
            MarketingConsent(res.marketingAgreed, res.marketingUpdatedAt).also { consent ->
                _marketingConsent.value = consent
                _pendingConsentVersion.value = null
            }
        }
    }

    /** 설정 화면에서 마케팅 수신 동의만 변경. */
    suspend fun setMarketingConsent(agreed: Boolean): Result<MarketingConsent> = runCatching {
        // Does not depend on a pending consent version; only the marketing flow changes, and only
        // after the server answers ok.
        val api = apiProvider()
        val res = api.setMarketing(MarketingRequest(agreed))
        check(res.ok) { res.message ?: "변경하지 못했습니다. 잠시 후 다시 시도해 주세요." }
        MarketingConsent(res.marketingAgreed, res.marketingUpdatedAt).also { _marketingConsent.value = it }
    }

    // Mutex is not reentrant, so doLogin must never lock it again.
    suspend fun login(username: String, password: String, keepLoggedIn: Boolean): LoginResult =
        mutex.withLock {
            doLogin(username, password, keepLoggedIn)
        }

    /**
     * Google 인증(idToken)으로 로그인합니다.
     *
     * - 성공 시 응답 user 정보로 세션을 만들고, keepLoggedIn 이면 세션을 저장합니다.
     */
    suspend fun loginWithGoogle(idToken: String, keepLoggedIn: Boolean = true): LoginResult =
        mutex.withLock {
            // A blank token is rejected locally with INVALID_CREDENTIALS and no request is sent.
            if (idToken.isBlank()) {
                return@withLock LoginResult.Failure(
                    code = AuthErrorCode.INVALID_CREDENTIALS,
                    message = "Google 인증 토큰을 받지 못했습니다."
                )
            }

            // ApiException.Network is caught before the general ApiException so connectivity
            // problems get the NETWORK code; exceptions outside ApiException propagate to the
            // caller.
            return@withLock try {
                val api = apiProvider()
                val res = api.loginWithGoogle(
                    GoogleLoginRequest(
                        idToken = idToken,
                        deviceId = deviceIdProvider.deviceId,
                        appId = appId,
                        appVersion = appVersion
                    )
                )

                val user = res.user
                // success alone is not enough; a response without user data is treated as a
                // failure too, with its code derived via AuthErrorCode.from.
                if (!res.success || user == null) {
                    val code = AuthErrorCode.from(res.code)
                    return@withLock LoginResult.Failure(code, res.message ?: code.defaultMessage)
                }

                val session = AuthSession(
                    username = user.username,
                    displayName = user.name.ifBlank { user.username },
                    role = user.role,
                    token = res.token,
                    loggedInAtMs = System.currentTimeMillis(),
                    authProvider = user.authProvider.ifBlank { "google" },
                    pictureUrl = user.picture
                )

                currentToken = session.token
                // Clearing when keepLoggedIn is false also removes any earlier stored session, so
                // the next app start finds nothing in init and begins LoggedOut.
                if (keepLoggedIn) sessionStore.save(session) else sessionStore.clear()

                // 신규 가입 사용자는 프로필 설정 유도
                _needsProfileSetup.value = res.isNewUser
                updateConsentRequirement(res.requiredConsentVersion, user)

                // State is switched last, so by the time observers see LoggedIn the token, stored
                // copy, profile flag and consent flags are already set.
                _state.value = AuthState.LoggedIn(session)
                LoginResult.Success(session)
            } catch (e: ApiException.Network) {
                LoginResult.Failure(
                    code = AuthErrorCode.NETWORK,
                    message = AuthErrorCode.NETWORK.defaultMessage
                )
            } catch (e: ApiException) {
                LoginResult.Failure(
                    code = AuthErrorCode.UNKNOWN,
                    message = e.message ?: AuthErrorCode.UNKNOWN.defaultMessage
                )
            }
        }

    /**
     * 계기판 전용 모드: 사용자 계정 로그인 없이 로컬 오프라인 세션으로 진입합니다.
     * - 이 세션은 서버 세션 검증을 하지 않습니다.
     */
    suspend fun enterOfflineClusterMode() = mutex.withLock {
        // Always saved regardless of any keep-logged-in choice, so a restart restores this session
        // through init, and verifySession then skips it because of its token.
        val session = AuthSession(
            username = "cluster_offline",
            displayName = "계기판 전용폰",
            role = "cluster",
            token = OFFLINE_CLUSTER_TOKEN,
            loggedInAtMs = System.currentTimeMillis()
        )
        currentToken = session.token
        sessionStore.save(session)
        _state.value = AuthState.LoggedIn(session)
    }

    /** 로그인 폼에서 아이디/비밀번호로 로그인. 성공 시 로컬 세션을 만들고 로그인 상태로 전환한다. */
    private suspend fun doLogin(
        usernameInput: String,
        password: String,
        keepLoggedIn: Boolean
    ): LoginResult {
        // Only the username is trimmed; the password is sent exactly as entered, so a password of
        // spaces passes the empty check.
        val username = usernameInput.trim()
        if (username.isEmpty() || password.isEmpty()) {
            return LoginResult.Failure(AuthErrorCode.INVALID_CREDENTIALS, "아이디와 비밀번호를 모두 입력해 주세요.")
        }

        return try {
            val api = apiProvider()
            val res = api.login(
                LoginRequest(
                    username = username,
                    password = password,
                    deviceId = deviceIdProvider.deviceId,
                    appId = appId,
                    appVersion = appVersion
                )
            )

            // Unlike the Google path, needsProfileSetup is not changed here.
            val user = res.user
            if (!res.success || user == null) {
                val code = AuthErrorCode.from(res.code)
                return LoginResult.Failure(code, res.message ?: code.defaultMessage)
            }

            val session = AuthSession(
                username = user.username,
                displayName = user.name.ifBlank { user.username },
                role = user.role,
                token = res.token,
                loggedInAtMs = System.currentTimeMillis(),
                authProvider = user.authProvider.ifBlank { "local" },
                pictureUrl = user.picture
            )

            // 로컬 로그인 성공 시 즉시 사용 가능하도록 토큰 반영
            currentToken = session.token

            // keepLoggedIn이면 세션 저장, 아니면 저장된 세션을 지운다.
            if (keepLoggedIn) sessionStore.save(session) else sessionStore.clear()

            updateConsentRequirement(res.requiredConsentVersion, user)

            _state.value = AuthState.LoggedIn(session)
            LoginResult.Success(session)
        } catch (e: ApiException.Network) {
            LoginResult.Failure(
                code = AuthErrorCode.NETWORK,
                message = AuthErrorCode.NETWORK.defaultMessage
            )
        } catch (e: ApiException) {
            LoginResult.Failure(
                code = AuthErrorCode.UNKNOWN,
                message = e.message ?: AuthErrorCode.UNKNOWN.defaultMessage
            )
        }
    }

    /** 세션 유효성 검증 및 무효 시 자동 로그아웃 처리. */
    suspend fun verifySession() {
        // Does nothing unless the current state is LoggedIn.
        val session = (state.value as? AuthState.LoggedIn)?.session ?: return
        // 오프라인 차량 진입 모드는 서버 검증을 하지 않습니다.
        if (session.token == OFFLINE_CLUSTER_TOKEN) return

        try {
            val api = apiProvider()
            val res = api.checkSession(
                SessionCheckRequest(
                    username = session.username,
                    deviceId = deviceIdProvider.deviceId,
                    appId = appId
                )
            )

            // The state is re-read after the suspending call; if another user logged in or a
            // logout happened meanwhile (the username now differs or is null), the reply belongs
            // to a stale session and is dropped.
            val currentUsername = (state.value as? AuthState.LoggedIn)?.session?.username
            if (currentUsername != session.username) {
                // 로그인 사용자 전환이 발생한 경우, 이 호출의 결과를 현재 세션에 반영하면 안 된다.
                return
            }

            if (!res.valid) {
                val code = AuthErrorCode.from(res.code)
                // notifyServer is false because the server has already rejected this session.
                logout(res.message ?: code.defaultMessage, false)
                return
            }

            // A valid reply without user data keeps the session exactly as it is.
            val user = res.user ?: return
            updateConsentRequirement(res.requiredConsentVersion, user)
            // Blank or missing server fields fall back to current values; for example user.name ""
            // with username "driver01" gives displayName "driver01", and a null res.token keeps
            // the old token; loggedInAtMs is carried over unchanged.
            val updatedSession = session.copy(
                displayName = user.name.ifBlank { user.username },
                role = user.role,
                token = res.token ?: session.token,
                authProvider = user.authProvider.ifBlank { session.authProvider },
                pictureUrl = user.picture.ifBlank { session.pictureUrl }
            )

            // 변경사항이 없으면 UI state가 흔들리지 않도록 갱신 전후 비교
            if (updatedSession != session) {
                // AuthSession equality is compared structurally after copy, so the token, stored
                // copy and state are rewritten only when a field really changed.
                currentToken = updatedSession.token
                // 로컬에 저장된 세션이 있는 경우에만 저장본을 갱신
                // - keepLoggedIn=false 로그인은 세션을 저장하지 않는다.
                if (sessionStore.load() != null) {
                    sessionStore.save(updatedSession)
                }
                _state.value = AuthState.LoggedIn(updatedSession)
            }
        } catch (e: ApiException.Unauthorized) {
            // Unauthorized is matched before the general ApiException, so an expired session logs
            // out while other API errors fall through to the empty handler.
            if ((state.value as? AuthState.LoggedIn)?.session?.username != session.username) return
            logout("인증이 만료되었습니다. 다시 로그인해 주세요.", false)
        } catch (e: ApiException) {
            // 일시적인 네트워크/서버 오류는 로그아웃하지 않음
        }
    }

    /** 프로필 설정 완료(또는 스킵) 시 호출. */
    fun completeProfileSetup() {
        _needsProfileSetup.value = false
    }

    /** 로그인 사용자의 닉네임(앱 표시명)을 서버+로컬 세션에 반영합니다. */
    suspend fun updateDisplayName(newDisplayName: String): Result<String> {
        // Trimmed first and then cut to 24 characters; "  driver  " becomes "driver", and input
        // that is only spaces is rejected below.
        val trimmed = newDisplayName.trim().take(24)
        if (trimmed.isBlank()) return Result.failure(IllegalArgumentException("닉네임을 입력해 주세요."))

        val session = (state.value as? AuthState.LoggedIn)?.session
            ?: return Result.failure(IllegalStateException("로그인 상태가 아닙니다."))

        return runCatching {
            // In offline cluster mode the new name is applied locally only, with no server
            // request.
            if (session.token != OFFLINE_CLUSTER_TOKEN) {
                val api = apiProvider()
                val res = api.updateProfile(
                    kr.velvabex.cluster.auth.UpdateProfileRequest(
                        username = session.username,
                        deviceId = deviceIdProvider.deviceId,
                        displayName = trimmed
                    )
                )
                if (!res.ok) throw IllegalStateException(res.message ?: "닉네임 저장에 실패했습니다.")
            }

            val updated = session.copy(displayName = trimmed)
            // Same rule as in verifySession: the stored copy is rewritten only if one exists, so a
            // session that was never saved stays unsaved.
            if (sessionStore.load() != null) sessionStore.save(updated)
            _state.value = AuthState.LoggedIn(updated)
            trimmed
        }
    }

    /** 회원 탈퇴 API를 호출하고 로컬 세션을 해제합니다. */
    suspend fun withdrawAccount(reason: String): Result<String> {
        val session = (state.value as? AuthState.LoggedIn)?.session
            ?: return Result.failure(IllegalStateException("로그인 상태가 아닙니다."))

        return runCatching {
            if (session.token != OFFLINE_CLUSTER_TOKEN) {
                val api = apiProvider()
                val res = api.withdraw(
                    kr.velvabex.cluster.auth.WithdrawRequest(
                        username = session.username,
                        deviceId = deviceIdProvider.deviceId,
                        reason = reason
                    )
                )
                if (!res.ok) throw IllegalStateException(res.message ?: "회원 탈퇴 처리 중 오류가 발생했습니다.")
            }

            // State stays LoggedIn while the token is already null and the stored session is gone,
            // until the caller calls finalizeWithdrawal.
            currentToken = null
            sessionStore.clear()
            _needsProfileSetup.value = false
            // state 전환은 호출자가 명시적으로 수행할 수 있도록 성공만 반환
            resMessageOrDefault("회원탈퇴가 완료되었습니다.")
        }
    }

    // Returns its argument unchanged.
    private fun resMessageOrDefault(msg: String): String = msg

    /** 탈퇴 후 로그아웃 상태로 전환. */
    fun finalizeWithdrawal() {
        // Does not touch SessionStore or the consent flows; withdrawAccount has already cleared
        // the stored session.
        currentToken = null
        _needsProfileSetup.value = false
        _state.value = AuthState.LoggedOut(null)
    }

    /**
     * 서버 로그아웃(세션 종료) + 로컬 세션 삭제.
     * @param reason 로그아웃 사유 메시지 (선택)
     * @param notifyServer true면 서버 로그아웃 호출(실패 무시). false면 호출 없이 로컬 삭제만 수행.
     */
    suspend fun logout(reason: String? = null, notifyServer: Boolean = true) {
        // Captured before any reset so the server request can still use the username.
        val session = (state.value as? AuthState.LoggedIn)?.session

        // The server is skipped for offline cluster mode, when already logged out, or when
        // notifyServer is false; a failed request is ignored so the local logout always completes.
        if (notifyServer && session != null && session.token != OFFLINE_CLUSTER_TOKEN) {
            try {
                val api = apiProvider()
                api.logout(
                    LogoutRequest(
                        username = session.username,
                        deviceId = deviceIdProvider.deviceId
                    )
                )
            } catch (e: Throwable) {
                // 로그아웃 API 실패는 로컬 세션 삭제를 막아야 하지 않으므로 무시
            }
        }

        // Consent and profile flags are reset before state turns LoggedOut, so observers reacting
        // to LoggedOut do not see values from the previous user.
        _needsProfileSetup.value = false
        _pendingConsentVersion.value = null
        _marketingConsent.value = null
        _state.value = AuthState.LoggedOut(reason)
        currentToken = null
        sessionStore.clear()
    }

    /**
     * 주기적으로 세션 검증을 수행한다. 이미 감시 중이면 아무것도 하지 않는다.
     */
    fun startSessionWatch(intervalMs: Long = 5 * 60 * 1000L) {
        // Calling it again while the loop is active keeps the existing loop and ignores the new
        // intervalMs.
        if (watchJob?.isActive == true) return
        watchJob = scope.launch {
            // The first check runs immediately; with the default 5 * 60 * 1000 = 300000 ms, later
            // checks follow every five minutes plus the time each check takes, until the job or
            // the scope is cancelled.
            while (true) {
                // 주기 검증 전 설정이 아직 로딩 중일 수 있으므로 대기(웜업 완료 후 사용)
                awaitSettingsReady()
                verifySession()
                delay(intervalMs)
            }
        }
    }

    fun stopSessionWatch() {
        // Clearing the reference lets a later startSessionWatch start a fresh loop.
        watchJob?.cancel()
        watchJob = null
    }

    // Every server-calling method compares the session token with this value, so a session
    // carrying it never reaches the verify, profile, withdraw or logout endpoints.
    companion object {
        /** 계기판 전용 모드(사용자 계정 로그인 생략)에서 사용하는 토큰. */
        const val OFFLINE_CLUSTER_TOKEN: String = "offline_cluster_mode"
    }
}
