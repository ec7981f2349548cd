/*
 * Runs testTeslaMateConnection against a local HttpServer that lists two cars, using a
 * space-padded URL and token. The test checks what gets saved, the car list, the status text, and
 * that the token reached the server in the Authorization header.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.vehicle.TeslaMateCarInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TeslaMateConnectionTest {

    @Test
    fun connectionTestSavesUrlAndTokenAndPicksFirstCarWhenStoredOneIsMissing() = runBlocking {
        var seenAuth: String? = null
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler records the Authorization header so the test can check that the token was
        // sent.
        server.createContext("/api/v1/cars") { ex ->
            seenAuth = ex.requestHeaders.getFirst("Authorization")
            val bytes = """{"data":{"cars":[{"car_id":7,"name":"Y"},{"car_id":8,"name":"3"}]}}""".toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val container = AppContainer(ApplicationProvider.getApplicationContext())
            // The surrounding spaces must be trimmed before saving, as the assertion on
            // teslaMateBaseUrl expects.
            val url = mutableStateOf("  http://127.0.0.1:${server.address.port} ")
            val token = mutableStateOf(" tm-token ")
            val text = mutableStateOf("")
            val cars = mutableStateOf<List<TeslaMateCarInfo>>(emptyList())
            // Seeded from the stored settings. The saved car id must come out as 7, the first car
            // the server lists.
            val settings = mutableStateOf(container.settingsRepo.awaitSettings())

            testTeslaMateConnection(container, url, token, text, cars, settings)

            val saved = container.settingsRepo.awaitSettings()
            assertEquals("http://127.0.0.1:${server.address.port}", saved.teslaMateBaseUrl)
            assertEquals("tm-token", saved.teslaMateApiToken)
            assertEquals(7, saved.teslaMateCarId)
            assertEquals(listOf(7, 8), cars.value.map { it.carId })
            // The status text reports the count of listed cars, 2.
            assertEquals("연결 성공 · 등록 차량 2대 발견", text.value)
            // contains rather than equals, so any scheme prefix before the token still passes. A
            // null header gives null, and the check fails.
            assertEquals(true, seenAuth?.contains("tm-token"))
        } finally {
            server.stop(0)
        }
    }
}
