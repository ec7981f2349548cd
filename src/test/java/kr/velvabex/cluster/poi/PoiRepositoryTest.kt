/*
 * PoiRepository's retry backoff is tested with an injected clock and a base URL that can be
 * swapped between calls. The first ensureAround fails, and a call 20 s later must not fetch. A
 * call 31 s after the failure must fetch and fill the status count and data version.
 */
package kr.velvabex.cluster.poi

import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.core.network.NasHttpClient
import kr.velvabex.cluster.engine.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PoiRepositoryTest {

    @Test
    fun failedFetchBacksOffThirtySecondsThenFetchesAgain() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            // A fake clock in milliseconds is read through the clock lambda, so the test moves
            // time without sleeping.
            var now = 1_000_000L
            var base = "http://127.0.0.1:9" // 닫힌 포트: 첫 요청은 실패한다.
            // Both lambdas are read on each request, so changing base later redirects the next
            // fetch without rebuilding the repository.
            val repo = PoiRepository({ NasPoiApi(NasHttpClient({ base }, { null })) }, { "NAS" }, clock = { now })
            repo.ensureAround(37.4900, 127.0365)
            assertNotNull(repo.status.value.lastError)
            base = nas.baseUrl
            now += 20_000
            repo.ensureAround(37.4900, 127.0365)
            // 20 s after the failure is still inside the 30 s backoff. No request is made even
            // though the server is now reachable, so the list stays empty.
            assertTrue(repo.pois.value.isEmpty())
            now += 11_000
            repo.ensureAround(37.4900, 127.0365)
            // 31 s after the failure the backoff has passed, and the fetch loads 8 POIs from the
            // server.
            assertEquals(8, repo.status.value.count)
            assertEquals("stub-2026.12", repo.status.value.dataVersion)
        }
    }
}
