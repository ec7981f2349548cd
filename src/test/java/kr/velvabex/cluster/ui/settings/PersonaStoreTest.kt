/*
 * Serves a persona store from a local HttpServer, loads it into mutable states with refreshData,
 * and then saves the first catalog item as the chosen persona through updatePersonaSelection. The
 * handler answers any path ending in /catalog with two items, and every other path under
 * /api/v1/persona-store/ with one request that is still generating.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.core.network.NasHttpClient
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.core.settings.effectivePersonaLabel
import kr.velvabex.cluster.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PersonaStoreTest {

    @Test
    fun catalogFromBackendLoadsAndChosenStorePersonaIsSaved() = runBlocking {
        // Port 0 lets the system pick a free port, which is read back from server.address when the
        // client is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/v1/persona-store/") { ex ->
            val body = if (ex.requestURI.path.endsWith("/catalog")) {
                """{"items":[{"id":"Radio_DJ","title":"심야 라디오 DJ","description":"d","priceKrw":0},""" +
                    """{"id":"drill","title":"교관","description":"d","priceKrw":3900}]}"""
            } else {
                """{"items":[{"id":"r1","desiredTitle":"","prompt":"p","status":"generating","progress":{"done":5,"total":51}}]}"""
            }
            // The content length is the byte count, which differs from the string length for the
            // UTF-8 Korean titles.
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val client = NasHttpClient({ "http://127.0.0.1:${server.address.port}" }, { null })
            val loading = mutableStateOf(true)
            val catalog = mutableStateOf<List<PersonaStoreCatalogItem>>(emptyList())
            val requests = mutableStateOf<List<PersonaStoreRequestItem>>(emptyList())
            val status = mutableStateOf("")
            // refreshData fills all four states from the two responses.
            refreshData(client, loading, catalog, requests, status)

            assertEquals("", status.value)
            assertEquals(listOf("Radio_DJ", "drill"), catalog.value.map { it.id })
            assertEquals(3900, catalog.value[1].priceKrw)
            // A blank desiredTitle comes back as this fallback text instead of an empty string.
            assertEquals("(자동 이름 추천)", requests.value.single().desiredTitle)
            // done is taken from the nested progress object, 5 out of a total of 51.
            assertEquals(5, requests.value.single().done)

            // A fresh container with its own settings repository receives the selection.
            val container = AppContainer(ApplicationProvider.getApplicationContext())
            container.settingsRepo.update { it.copy(aiProviderMode = AiProviderMode.GEMINI_API, aiApiKey = "key") }
            val item = catalog.value.first()
            // The id is trimmed and lowercased before saving, so Radio_DJ is stored as radio_dj,
            // as the assertions expect.
            updatePersonaSelection(container, item.id.trim().lowercase(), null, item)
            val saved = container.settingsRepo.awaitSettings()
            assertEquals("radio_dj", saved.customPersonaId)
            assertTrue("radio_dj" in saved.enabledStorePersonaIds)
            assertEquals("🎭 심야 라디오 DJ", saved.effectivePersonaLabel())
        } finally {
            // In finally, so the port is released even when an assertion fails. 0 means no grace
            // period.
            server.stop(0)
        }
    }
}
