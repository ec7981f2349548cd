/*
 * This test runs TeslaTbtNavEngine with only a destination name. The engine must geocode the name,
 * pick a route from the local server and give turn-by-turn guidance. A SettingsRepository pointed
 * at that server is its only dependency, and it shares one scope with it. After the first
 * instruction, more positions past the turn must advance the guidance to the next maneuver.
 */
package kr.velvabex.cluster.engine

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.core.settings.SettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TeslaTbtNavEngineTest {

    @Test
    fun spokenDestinationIsGeocodedRoutedAndGuidedTurnByTurn() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            // SupervisorJob keeps one failed child from cancelling the settings and navigation
            // work that share this scope.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val settings = SettingsRepository(ApplicationProvider.getApplicationContext(), scope)
            settings.update { it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl) }
            settings.settings.first { it.activeBaseUrl == nas.baseUrl }
            // The navigation engine is built only after the settings flow shows the local base
            // URL, so its first lookups go to that server.
            val nav = TeslaTbtNavEngine(settings, scope)
            // 양재역 교차로에서 출발, 목적지는 이름만 ("선릉역").
            val guidance = withTimeout(15_000) {
                var g: ActiveTbtGuidance? = null
                // updateAndResolve returns null until geocoding and routing are done. The call is
                // repeated every 100 ms, up to 15 s, with the same start point and name.
                while (g == null) {
                    g = nav.updateAndResolve(37.48502, 127.03652, null, null, "선릉역")
                    if (g == null) delay(100)
                }
                g
            }
            // AI 후보 중 1번(최소 시간): 논현로 북쪽으로 가다 역삼로에서 우회전 (최단 거리는 테헤란로 우회전).
            assertEquals("RIGHT", guidance.maneuver)
            assertEquals("역삼로", guidance.roadName)
            // The distance to the first turn is checked as a range because it comes from the
            // computed route, not from a fixed value.
            assertTrue(guidance.distanceM in 1_450..1_650)
            assertEquals("최소 시간", nav.currentRouteLabel())
            assertEquals(37.5050 to 127.0515, nav.resolvedDestinationCoords())
            // 역삼로 교차로를 지나 동쪽으로 가면 다음 안내(선릉로 좌회전)로 넘어간다.
            for (lon in listOf(127.0366, 127.0380, 127.0400, 127.0420)) nav.updateAndResolve(37.4990, lon, null, null, "선릉역")
            val next = nav.updateAndResolve(37.4990, 127.0440, null, null, "선릉역")!!
            assertEquals("LEFT", next.maneuver)
            assertEquals("선릉로", next.roadName)
            // The distance to the next turn is exact here, since the position and the route point
            // are both fixed.
            assertEquals(660, next.distanceM)
        }
    }
}
