package com.brisavik.knsdk.map.knmapview

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.brisavik.knsdk.startSdk
import com.brisavik.knsdk.KNTrafficState
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCoordinateRegion
import com.brisavik.knsdk.map.knmapview.idl.KNMarkerEventListener
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.render.MapLayerRenderer
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.layer.parking.ParkingArea
import com.brisavik.knsdk.map.MapEntry
import com.brisavik.knsdk.map.knmapstyler.style.styleattr.KNDisplayLayerType
import com.brisavik.knsdk.maploader.KNMeshCacheLoader
import com.brisavik.knsdk.overlays.MapText
import com.brisavik.knsdk.session.MapDownloadCache
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.style.BackgroundStyle
import com.brisavik.knsdk.style.MapStyle
import com.brisavik.knsdk.styleattr.TextStyle2
import com.brisavik.knsdk.styleinfo.BoundsInfo
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.kpi.KpiLogWriter
import com.brisavik.knsdk.trip.kntrip.knroute.KNPolyline
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteGeometry
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteLink
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.opengles.GL10
import kr.velvabex.cluster.carbook.StubServer

/**
 * The map view's jobs on a KNMapView with the SDK's renderer. Robolectric has no EGL: the view's
 * GL thread runs queued events but never draws, so the test plays the GL host's surface change and
 * its frames itself; each frame takes the camera the last move asked for.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KNMapViewTest {
    private lateinit var view: KNMapView
    private lateinit var renderer: MapLayerRenderer
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, method, _ ->
        if (method.returnType == Int::class.javaPrimitiveType) 0 else null
    } as GL10
    private val server = StubServer("knmap_server.py")

    @Before
    fun showMap() {
        // The SDK starts as a caller starts it, its settings pointing at the map server stand-in: the map manager
        // (the renderer's data) loads the map's grids, bounds, levels, parking lots and default style from the
        // stand-in before the licence stand-in refuses (KNSDKTest).
        startSdk(server)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        view = KNMapView(activity)
        // The plainest style a renderer is built with: background colours for day and night, no layers.
        val style = MapStyle(BackgroundStyle(floatArrayOf(0.9f, 0.9f, 0.9f, 1f), floatArrayOf(0.1f, 0.1f, 0.1f, 1f), LinkedHashMap()), null)
        renderer = MapLayerRenderer(style, null, 0, activity, 1f, DipConverter(activity))
        var error: KNError? = KNError("none", "")
        view.initMapView(renderer) { error = it }
        assertNull(error)
        assertSame(MapDownloadCache.defaultStyle, renderer.mapStyle)
        activity.setContentView(view)
        ShadowLooper.idleMainLooper()
        assertSame(renderer, view.renderer)
        // The GL host's part: the surface gets its size and one frame is drawn (GL calls do nothing here).
        view.queueEvent { renderer.onSurfaceChanged(gl, view.width, view.height) }
        frame()
    }

    /** The GL host draws one frame. */
    private fun frame() {
        var failure: Throwable? = null
        view.queueEvent { try { renderer.onDrawFrame(gl) } catch (t: Throwable) { failure = t } }
        glIdle()
        failure?.let { throw it }
    }

    @After
    fun unloadMap() {
        MapSession.levelData = null
        MapDownloadCache.driveStyle = null
        KNMeshCacheLoader.parkingMapInfo = null
        server.close()
    }

    private fun glIdle() {
        val done = CountDownLatch(1)
        view.queueEvent { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    private fun touch(action: Int, x: Float, y: Float, downTime: Long) {
        view.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    @Test
    fun cameraMovesByCallAndByDrag() {
        view.moveCamera(KNMapCameraUpdate.Creator.targetTo(FloatPoint(310000f, 553000f)).zoomTo(2f), false, false)
        assertEquals(FloatPoint(310000f, 553000f), view.coordinate)
        assertEquals(2f, view.zoom)
        frame()
        // The frame's camera is the one moved to: its target shows at the centre of the view.
        val centre = view.katecToScreen(FloatPoint(310000f, 553000f))
        assertEquals(view.width / 2f, centre.x, 1f)
        assertEquals(view.height / 2f, centre.y, 1f)
        // A one-finger drag to the right pulls the map along: the camera goes west by the dragged map distance.
        val from = view.screenToKatec(FloatPoint(200f, 100f))
        val to = view.screenToKatec(FloatPoint(280f, 100f))
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, 200f, 100f, down)
        touch(MotionEvent.ACTION_MOVE, 240f, 100f, down)
        touch(MotionEvent.ACTION_MOVE, 280f, 100f, down)
        touch(MotionEvent.ACTION_UP, 280f, 100f, down)
        assertTrue(to.x > from.x)
        assertEquals(310000f - (to.x - from.x), view.coordinate.x, 1f)
        assertEquals(553000f, view.coordinate.y, 1f)
        // The next frame shows the map point that was under the finger where the finger let go.
        frame()
        assertEquals(280f, view.katecToScreen(from).x, 1f)
    }

    @Test
    fun regionIsFittedIntoTheView() {
        view.moveCamera(KNMapCameraUpdate.Creator.targetTo(FloatPoint(309000f, 552000f)).zoomTo(1f), false, false)
        frame()
        val update = KNMapCameraUpdate.Creator.targetTo(FloatPoint(-1f, -1f))
        update.camera.region = KNMapCoordinateRegion(listOf(FloatPoint(300000f, 550000f), FloatPoint(320000f, 570000f)))
        view.moveCamera(update, false, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Centred inside the region and zoomed out (map units a pixel) for its 20 km (its centre lies on the stand-in's map, which the camera keeps to).
        assertTrue(view.coordinate.x in 300000f..320000f && view.coordinate.y in 550000f..570000f)
        assertTrue(view.zoom > 10f)
        // The next frame takes the fitted camera: the region's centre shows at the centre of the view.
        frame()
        val centre = view.katecToScreen(FloatPoint(310000f, 560000f))
        assertEquals(view.width / 2f, centre.x, 1f)
        assertEquals(view.height / 2f, centre.y, 1f)
        // The whole region lies inside the view as the frame draws it.
        for (corner in listOf(FloatPoint(300000f, 550000f), FloatPoint(320000f, 570000f))) {
            val p = view.katecToScreen(corner)
            assertTrue(p.x in 0f..view.width.toFloat() && p.y in 0f..view.height.toFloat())
        }
    }

    @Test
    fun viewsOwnFrameLoadsTheMeshesUnderIt() {
        // The camera over the stand-in's level-1 meshes (columns 154..155, rows 276..277 of 2000 m): the view
        // shows about 1600 x 2350 m around their common corner.
        view.moveCamera(KNMapCameraUpdate.Creator.targetTo(FloatPoint(310000f, 554000f)).zoomTo(10f), false, false)
        // Each frame selects the geometry meshes of its own frame; the cells not cached yet load from the stand-in.
        val deadline = System.currentTimeMillis() + 15000
        do { frame(); Thread.sleep(50) } while ((renderer.layerDataA?.size ?: 0) < 5 && System.currentTimeMillis() < deadline)
        // the background, then ids 1000000 + 400 rows * column + row
        assertEquals(listOf(-1, 1061876, 1061877, 1062276, 1062277), renderer.layerDataA!!.map { it.meshId })
        // Zoomed out (zoom 40, the coarse level's scales) the frame walks the 8000 m grid: ids 2000000 + 100 rows * column + row.
        view.moveCamera(KNMapCameraUpdate.Creator.targetTo(FloatPoint(312000f, 560000f)).zoomTo(40f), false, false)
        do { frame(); Thread.sleep(50) } while (renderer.layerDataA!!.map { it.meshId }.count { it > 2000000 } < 4 && System.currentTimeMillis() < deadline + 15000)
        assertEquals(listOf(-1, 2003869, 2003870, 2003969, 2003970), renderer.layerDataA!!.map { it.meshId })
    }

    @Test
    fun zoomIsKeptInItsRange() {
        view.setZoomRange(1f, 6f)
        view.moveCamera(KNMapCameraUpdate.Creator.targetTo(FloatPoint(309000f, 552000f)).zoomTo(40f), false, false)
        // The manager's camera (view.zoom) is synced to the clamped camera on the GL thread.
        glIdle()
        assertEquals(6f, view.zoom)
    }

    @Test
    fun eachAddedGroundObjectIsHeld() {
        val centre = FloatPoint(309000f, 552000f)
        view.addCircle(KNMapCircle(centre, 50f))
        view.addCircle(KNMapCircle(centre, 90f))
        view.addPolygon(KNMapPolygon(listOf(centre, FloatPoint(309100f, 552000f), FloatPoint(309000f, 552100f))))
        view.addPolyline(KNMapPolyline(listOf(centre, FloatPoint(309100f, 552100f))))
        assertEquals(listOf(2, 1, 1), listOf(view.circles.size, view.polygons.size, view.polylines.size))
    }

    @Test
    fun shownRouteIsListed() {
        val points = listOf(IntPoint(309000, 552000), IntPoint(309100, 552000), IntPoint(309200, 552000))
        val route = KNRoute(KNRouteSource.KNRouteSource_Network, "r", KNRouteGeometry(KNPolyline(points), intArrayOf(0, 100, 200)),
            listOf(KNRouteLink(1, 0, 2, 0, 0, 0, 0, null, 60, KNTrafficState.KNTrafficState_Blue.value)), null, 200)
        view.setRoute(route)
        // The route actor builds the shown route off the caller's thread.
        val deadline = System.currentTimeMillis() + 5000
        while (view.routes.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf(route), view.routes)
    }

    @Test
    fun markerIsAddedAndHitByATap() {
        view.moveCamera(KNMapCameraUpdate.Creator.targetTo(FloatPoint(309000f, 552000f)).zoomTo(2f), false, false)
        frame()
        // A marker listener is what hooks the renderer's marker hits up to the manager's dispatcher.
        var tapped: KNMapMarker? = null
        view.knMarkerEventListener = object : KNMarkerEventListener {
            override fun onSingleTapped(mapView: KNMapView?, marker: KNMapMarker) { tapped = marker }
            override fun onDoubleTapped(mapView: KNMapView?, marker: KNMapMarker) {}
            override fun onLongPressed(mapView: KNMapView?, marker: KNMapMarker) {}
            override fun onCalloutBubbleSelected(mapView: KNMapView?, marker: KNMapMarker) {}
            override fun onMarkerAnimateEnded(mapView: KNMapView?, marker: KNMapMarker) {}
        }
        // The marker stands on the camera target, which the frame shows at the view's centre.
        val marker = KNMapMarker(FloatPoint(309000f, 552000f))
        marker.icon = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888)
        view.addMarker(marker)
        assertEquals(listOf(marker), view.markers)
        // The pin stands on its point: a tap just above the point hits it (the renderer's hit reaches the
        // dispatcher, which hands it to the marker listener), a tap elsewhere misses.
        val down = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        touch(MotionEvent.ACTION_DOWN, x, y - 5f, down)
        touch(MotionEvent.ACTION_UP, x, y - 5f, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50L))
        assertSame(marker, tapped)
        tapped = null
        touch(MotionEvent.ACTION_DOWN, x + 100f, y + 100f, down)
        touch(MotionEvent.ACTION_UP, x + 100f, y + 100f, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50L))
        assertNull(tapped)
    }

    @Test
    fun labelPassDrawsNothingWithRotationOff() {
        // A placed label lying off the view: the label pass counts it as hidden and settled.
        val label = MapText().apply {
            position = FloatPoint(-900000f, -900000f)
            boundsInfo = BoundsInfo(0, 99, KNDisplayLayerType.COMMON).apply { primaryAttr = TextStyle2(0, 12f) }
        }
        renderer.labelPlacer.pinnedLabels.add(label)
        var counts: Pair<Int, Int>? = null
        view.queueEvent { counts = renderer.getZoomRange() }
        glIdle()
        assertEquals(1 to 1, counts)
        // With rotation off the pass draws and counts no label.
        renderer.isRotateEnabled = false
        view.queueEvent { counts = renderer.getZoomRange() }
        glIdle()
        assertEquals(0 to 0, counts)
    }

    @Test
    fun screenAndMapPointsConvertBothWays() {
        val screen = FloatPoint(240f, 120f)
        val map = view.screenToKatec(screen)
        assertTrue(map != view.screenToKatec(FloatPoint(160f, 120f)))
        val back = view.katecToScreen(map)
        assertEquals(screen.x, back.x, 0.5f)
        assertEquals(screen.y, back.y, 0.5f)
    }

    @Test
    fun parkingLotOfTheMapReachesTheRenderer() {
        // What the renderer asks its map data for on each frame: the parking areas in the view (here lot 1's
        // corner of the map); the lot's mesh is fetched from the stand-in on the first ask.
        val bounds = MBR(IntPoint(309000, 552000), IntPoint(310000, 553000))
        var areas: List<Pair<*, ParkingArea>>? = null
        val deadline = System.currentTimeMillis() + 15000
        while (areas == null && System.currentTimeMillis() < deadline) {
            areas = renderer.layerController!!.findParkingAreas(0, false, false, KNDisplayType.KNDisplayType_DRIVE,
                MapSession.levelData, bounds, FloatPoint(309300f, 552300f), false)
            if (areas == null) Thread.sleep(50)
        }
        // the stand-in's lot 1: floor B1 with spots A1 and A2, floor B2 with spot C1, each spot a ground item
        assertEquals(listOf("Parking 1" to 2, "Parking 1" to 1), areas!!.map { (it.first as MapEntry).name to it.second.groundItems!!.size })
    }

    @Test
    fun kpiLoggingOfANextTripAddsItsLine() {
        val file = KpiLogWriter.fileOf("kpi_trips")
        view.startKpiLogging("trips", true, 10, "t1", "home", "work")
        view.startKpiLogging("trips", true, 10, "t2", "work", "home")
        val deadline = System.currentTimeMillis() + 5000
        while (!(file.isFile && file.readText().contains("trans=t2")) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(file.readText().contains("trans=t2"))
    }

    @Test
    fun mapWithParkingEnabledHasParkingLotProperties() {
        KNSDK.configuration!!.parkingEnabled = true
        assertNotNull(KNMapView(view.context).knMapControlManager!!.parkingLotProperties)
    }
}
