/*
 * Feeds a straight 300 m route with two traffic links through MapLayerRenderer.displayRoutes and
 * checks the route controller's mesh and per-vertex colours. KNSDK must be initialised, and
 * MapSession.levelData set with loaded true, before the route is displayed. The route is built off
 * the test thread, so the test polls indexedVertices[0] for up to five seconds and then clears
 * levelData again. The red run is compared with the colour theme's picker for the red traffic
 * state, and it must differ from the blue run.
 */
package com.brisavik.knsdk.listener

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.KNTrafficState
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.render.MapLayerRenderer
import com.brisavik.knsdk.session.MapLevel
import com.brisavik.knsdk.session.MapLevelData
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.style.BackgroundStyle
import com.brisavik.knsdk.style.MapStyle
import com.brisavik.knsdk.trip.kntrip.knroute.KNPolyline
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteGeometry
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteLink
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource
import com.brisavik.knsdk.common.util.ColorType
import com.brisavik.knsdk.common.util.DrawLineType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RouteColorMeshTest {
    @Test
    fun routeIsMeshedAndColouredByTheTrafficOfEachLink() {
        KNSDK.initialize(ApplicationProvider.getApplicationContext(), "key", "http://127.0.0.1:1") {}
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val renderer = MapLayerRenderer(MapStyle(BackgroundStyle(FloatArray(4), FloatArray(4), LinkedHashMap()), null), null, 0, activity, 1f, DipConverter(activity))
        MapSession.levelData = MapLevelData(1f, MBR(IntPoint(0, 0), IntPoint(1000, 1000)), listOf(MapLevel(0f, 1f))).apply { loaded = true }
        // a 300 m route east: its first 100 m jammed (red), the rest free (blue)
        val points = listOf(IntPoint(0, 0), IntPoint(100, 0), IntPoint(200, 0), IntPoint(300, 0))
        val links = listOf(KNRouteLink(1, 0, 1, 0, 0, 0, 0, null, 10, KNTrafficState.KNTrafficState_Red.value),
            KNRouteLink(2, 1, 3, 0, 0, 0, 0, null, 60, KNTrafficState.KNTrafficState_Blue.value))
        val route = KNRoute(KNRouteSource.KNRouteSource_Network, "r", KNRouteGeometry(KNPolyline(points), intArrayOf(0, 100, 200, 300)), links, null, 300)
        renderer.displayRoutes(listOf(route), null, false)
        val routes = renderer.routeController
        val end = System.currentTimeMillis() + 5000
        while (routes.indexedVertices[0] == null && System.currentTimeMillis() < end) Thread.sleep(20)
        MapSession.levelData = null

        // Each mesh vertex is four floats, position then normal, so the first eight floats are the
        // first quad's first two vertices.
        val mesh = routes.vertexList[0]
        // This is the first colour array of route 0, at three floats per vertex: 6 red plus 24
        // blue vertices make 30 vertices, or 90 floats.
        val colours = routes.indexedVertices[0]!![0]
        // the first quad runs along the first step, from (100,0) back to (0,0), its normal (0,1)
        assertArrayEquals(floatArrayOf(100f, 0f, 0f, 1f, 0f, 0f, 0f, 1f), mesh.copyOf(8), 0f)
        // colours: the first step's 6 vertices red, the next two steps' 24 vertices blue
        val red = colours.copyOfRange(0, 3)
        // Floats 18 to 20 belong to the seventh vertex, the first blue one, because six red
        // vertices take floats 0 to 17.
        val blue = colours.copyOfRange(18, 21)
        println("route colours: red ${red.toList()} blue ${blue.toList()}")
        // Only the RGB part of the picker's colour is compared, matching the three floats per
        // vertex.
        assertArrayEquals(routes.colorTheme.picker.getColor(ColorType.resolve(KNTrafficState.KNTrafficState_Red.value, DrawLineType.FILL_COLOR, false, false), false).copyOf(3), red, 0f)
        // Floats 15 to 17 belong to the sixth vertex, the last of the red step.
        assertArrayEquals(red, colours.copyOfRange(15, 18), 0f)
        // Floats 87 to 89 belong to the thirtieth and last vertex.
        assertArrayEquals(blue, colours.copyOfRange(87, 90), 0f)
        assertFalse(red.contentEquals(blue))
    }
}
