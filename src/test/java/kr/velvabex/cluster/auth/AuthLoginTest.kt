/*
 * Tests AuthRepository against the backend StubServer. The login tests cover wrong and expired
 * credentials, a success, the session check after the same account signs in from another device,
 * and the session watch that ends a kept session the server no longer accepts. containerOn()
 * builds an AppContainer and waits until its settings use the stub's URL. The last test relies on
 * those settings persisting, so that a second container sees the same endpoint.
 */
package kr.velvabex.cluster.auth

import kotlinx.coroutines.flow.first
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthLoginTest {
    /**
     * Suspends until the settings flow shows the stub's URL as active, so the first request
     * reaches the stub.
     */
    private suspend fun containerOn(nas: StubServer) = AppContainer(ApplicationProvider.getApplicationContext()).also { c ->
        c.settingsRepo.update { it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl) }
        c.settingsRepo.settings.first { it.activeBaseUrl == nas.baseUrl }
    }

    @Test
    fun idPasswordLoginThroughTheBackend() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            // The failures are cast straight to Failure, so an unexpected Success fails as a
            // ClassCastException.
            val auth = containerOn(nas).authRepository
            val wrong = auth.login("driver01", "nope", true) as LoginResult.Failure
            assertEquals(AuthErrorCode.INVALID_CREDENTIALS, wrong.code)
            val expired = auth.login("expired", "old-1111", true) as LoginResult.Failure
            assertEquals(AuthErrorCode.ACCOUNT_EXPIRED, expired.code)
            // The id is padded with spaces, and the login still succeeds.
            assertTrue(auth.login(" driver01 ", "drive-1234", true) is LoginResult.Success)
            // After the login the state holds the session's display name.
            assertEquals("운전자", (auth.state.value as AuthState.LoggedIn).session.displayName)
            // A successful login also leaves a consent version pending.
            assertEquals("2026-01", auth.pendingConsentVersion.value)
        }
    }

    @Test
    fun loginOnAnotherDeviceLogsThisOneOut() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            val c = containerOn(nas)
            assertTrue(c.authRepository.login("driver01", "drive-1234", true) is LoginResult.Success)
            // With only this device signed in, the check keeps the session.
            c.authRepository.verifySession()
            assertTrue(c.authRepository.state.value is AuthState.LoggedIn)
            // Signs in again directly through HttpAuthApi with a different device id, outside the
            // repository, so the server sees the account in use elsewhere.
            HttpAuthApi(c.httpClient).login(LoginRequest("driver01", "drive-1234", "other-phone", "kr.velvabex.cluster", "1.6.62-debug"))
            c.authRepository.verifySession()
            // The next check switches to LoggedOut, with the duplicate-login error's default
            // message as the reason.
            assertEquals(AuthErrorCode.DUPLICATE_LOGIN.defaultMessage, (c.authRepository.state.value as AuthState.LoggedOut).reason)
        }
    }

    @Test
    fun sessionWatchLogsOutAnAccountTheServerNoLongerAllows() {
        // Each user is paired with the error code the server returns for it.
        for ((user, code) in listOf("expired" to AuthErrorCode.ACCOUNT_EXPIRED, "fleet07" to AuthErrorCode.APP_NOT_ALLOWED)) {
            // A fresh StubServer is started for each case and closed by use.
            StubServer("nas_server.py").use { nas ->
                runBlocking {
                    // Used only to store the stub's endpoint in settings. The container that is
                    // tested is built below and reads them.
                    containerOn(nas)
                    // The next start finds a session kept from before; the account has since expired or lost this app.
                    SessionStore(ApplicationProvider.getApplicationContext()).save(AuthSession(user, user, "user", "kept", 0L))
                    val auth = AppContainer(ApplicationProvider.getApplicationContext()).authRepository
                    auth.startSessionWatch()
                    // Waits up to 20 seconds for the watch to log out. withTimeout throws if it
                    // never does.
                    val out = withTimeout(20_000) { auth.state.first { it is AuthState.LoggedOut } } as AuthState.LoggedOut
                    // The watch is stopped before the assert, so it does not outlive the test's
                    // server.
                    auth.stopSessionWatch()
                    assertEquals(code.defaultMessage, out.reason)
                }
            }
        }
    }
}
