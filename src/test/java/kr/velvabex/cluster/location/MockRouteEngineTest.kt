/*
 * MockRouteEngine is tested end to end: two waypoints are snapped to roads by the local routing
 * server, and the resulting polyline is then driven as mock locations. The state flow is awaited
 * twice, first for routing to finish and then for movement. The test checks the route shape, that
 * the system mock was accepted, and the heading and position of the first fix.
 */
package kr.velvabex.cluster.location

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kr.velvabex.cluster.engine.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MockRouteEngineTest {

    @Test
    fun routedWaypointsAreDrivenAsMockLocations() = StubServer("nas_server.py").use { router ->
        runBlocking {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // The engine reads the routing base URL through a lambda, so it uses the server
            // started for this test.
            val engine = MockRouteEngine(app, CoroutineScope(SupervisorJob() + Dispatchers.Default)) { router.baseUrl }
            // 양재 → 선릉: 도로 서버가 논현로·테헤란로를 따라 잇는다.
            engine.setWaypoints(listOf(RouteLatLng(37.4840, 127.0365), RouteLatLng(37.5060, 127.0515)), autoSnapToRoad = true)
            // The route counts as snapped only once routing is idle and there are more than the
            // two waypoints given.
            val routed = withTimeout(10_000) { engine.state.first { !it.routingBusy && it.routePoints.size > 2 } }
            // The route must include the corner point at the first waypoint's longitude, where the
            // road turns east.
            assertTrue(routed.routePoints.contains(RouteLatLng(37.505, 127.0365)))
            // At 120 km/h, about 33 m/s, the 5 m travelled check below passes within the first
            // moments of driving.
            engine.setSpeedKmh(120)
            engine.start()
            val moving = withTimeout(10_000) { engine.state.first { it.traveledM > 5.0 && it.currentFix != null } }
            assertTrue(moving.systemMockOk)
            // 가상 위치는 경로 첫 구간(논현로)을 따라 북쪽으로 움직인다.
            val fix = moving.currentFix!!
            // A bearing of 0 ± 1 degree means heading north along the first leg.
            assertEquals(0.0, fix.bearingDeg!!.toDouble(), 1.0)
            // The longitude must still equal the first leg's within 1e-6, showing the fix stays on
            // that straight north-south segment.
            assertEquals(127.0365, fix.lon, 1e-6)
            assertTrue(fix.lat > 37.4840)
            engine.stop()
        }
    }
}
