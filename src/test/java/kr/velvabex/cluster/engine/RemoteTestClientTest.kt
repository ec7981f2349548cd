/*
 * This test covers the remote-test loop between the backend and RemoteTestClient. An admin logs
 * in, and the remote-test endpoint is set directly over HTTP with that token. The running
 * InstrumentEngine must then show the requested gear, speed and limit. After that,
 * disableRemoteTest must clear the client state at once and also switch the backend flag off.
 */
package kr.velvabex.cluster.engine

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kr.velvabex.cluster.auth.LoginResult
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteTestClientTest {
    /**
     * Sends the bearer token and returns the parsed JSON reply. If a body is given the request
     * becomes a POST with that body as raw bytes; otherwise it is a plain GET. Any non-JSON or
     * error reply throws, which fails the test.
     */
    private fun backend(url: String, token: String, body: String? = null): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    @Test
    fun anAdminsRemoteTestDrivesTheInstrumentsUntilTheAppEndsIt() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            val c = AppContainer(ApplicationProvider.getApplicationContext())
            c.settingsRepo.update { it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl) }
            c.settingsRepo.settings.first { it.activeBaseUrl == nas.baseUrl }
            // The login must succeed, because the direct backend calls below reuse its token.
            assertTrue(c.authRepository.login("admin", "admin-5678", true) is LoginResult.Success)
            val token = c.authRepository.currentToken!!
            // The admin console sets a remote test on the backend; the app polls it and drives the instruments.
            backend("${nas.baseUrl}/api/v1/admin/remote-test", token, """{"enabled": true, "gear": "D", "speedKmh": 97, "speedLimitKmh": 80}""")
            c.instrumentEngine.start()
            // All three values must show up in the same snapshot within 10 s, which proves the
            // engine took them from the polled remote-test state.
            withTimeout(10_000) { c.instrumentEngine.snapshot.first { it.speedKmh == 97 && it.gear == Gear.D && it.speedLimitKmh == 80 } }

            c.remoteTestClient.disableRemoteTest()
            // The client state flips off right after the call, without waiting for the server.
            assertFalse(c.remoteTestClient.state.value.enabled)
            withTimeout(10_000) {
                // Polls the backend every 100 ms until it reports enabled false, and fails after
                // 10 s if the disable never reaches it.
                while (backend("${nas.baseUrl}/api/v1/admin/remote-test", token).getBoolean("enabled")) delay(100)
            }
        }
    }
}
