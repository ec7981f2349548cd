package com.brisavik.knsdk.map.knmapview

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.test.core.app.ApplicationProvider
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCoordinateRegion
import com.brisavik.knsdk.map.knmapview.idl.KNMarkerEventListener
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.render.MapLayerRenderer
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.config.KNDBLibType
import com.brisavik.knsdk.layer.parking.ParkingArea
import com.brisavik.knsdk.map.KNMapManager
import com.brisavik.knsdk.map.MapEntry
import com.brisavik.knsdk.mapinit.MapLoadJob
import com.brisavik.knsdk.maploader.KNMeshCacheLoader
import com.brisavik.knsdk.session.MapDownloadCache
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.style.BackgroundStyle
import com.brisavik.knsdk.style.MapStyle
import org.junit.Assert.assertEquals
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
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer

/**
 * Issue 17's jobs on a KNMapView with the SDK's renderer. Robolectric has no EGL: the view's GL
 * thread runs queued events but never draws, so the test plays the GL host's surface change and
 * first frame itself; the renderer then keeps that frame's camera while the manager's camera
 * follows every move.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KNMapViewTest {
    private lateinit var view: KNMapView
    private lateinit var renderer: MapLayerRenderer
    private val server = StubServer("knmap_server.py")

    @Before
    fun showMap() {
        // The SDK starts as the app starts it: its map manager (the renderer's data) comes up before the
        // licence stand-in refuses (KNSDKTest).
        val app = ApplicationProvider.getApplicationContext<Application>()
        KNSDK.initialize(app, "key", "http://127.0.0.1:1") {}
        var deadline = System.currentTimeMillis() + 5000
        while (KNSDK.knStylePublisher == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The start has no map server address (no setting gives it), so the map manager is built as the start
        // builds it on the map server stand-in and its load step run: the map's grids, bounds, levels, parking
        // lots and default style come from the stand-in.
        KNSDK.configuration!!.mapServerUrl = server.baseUrl
        KNSDK.mapManager = KNMapManager(server.baseUrl, 0, "map", 3, "cache", 3, "", 3, false, KNLanguageType.KNLanguageType_KOREAN, KNDBLibType.KNDBLibType_SQLite.value)
        runBlocking { MapLoadJob(KNSDK.mapManager!!, app) {}.invoke(this) }
        deadline = System.currentTimeMillis() + 15000
        while ((MapSession.levelData == null || MapDownloadCache.defaultStyle == null) && System.currentTimeMillis() < deadline) Thread.sleep(20)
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
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, method, _ ->
            if (method.returnType == Int::class.javaPrimitiveType) 0 else null
        } as GL10
        var failure: Throwable? = null
        view.queueEvent {
            try { renderer.onSurfaceChanged(gl, view.width, view.height); renderer.onDrawFrame(gl) } catch (t: Throwable) { failure = t }
        }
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
        glIdle()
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
    }

    @Test
    fun regionIsFittedIntoTheView() {
        view.moveCamera(KNMapCameraUpdate.Creator.targetTo(FloatPoint(309000f, 552000f)).zoomTo(1f), false, false)
        val update = KNMapCameraUpdate.Creator.targetTo(FloatPoint(-1f, -1f))
        update.camera.region = KNMapCoordinateRegion(listOf(FloatPoint(300000f, 540000f), FloatPoint(320000f, 560000f)))
        view.moveCamera(update, false, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Centred inside the region and zoomed out (map units a pixel) far enough to hold 20 km in the view.
        assertTrue(view.coordinate.x in 300000f..320000f && view.coordinate.y in 540000f..560000f)
        assertTrue(view.zoom > 10f)
    }

    @Test
    fun markerIsAddedAndHitByATap() {
        // A marker listener is what hooks the renderer's marker hits up to the manager's dispatcher.
        var tapped: KNMapMarker? = null
        view.knMarkerEventListener = object : KNMarkerEventListener {
            override fun onSingleTapped(mapView: KNMapView?, marker: KNMapMarker) { tapped = marker }
            override fun onDoubleTapped(mapView: KNMapView?, marker: KNMapMarker) {}
            override fun onLongPressed(mapView: KNMapView?, marker: KNMapMarker) {}
            override fun onCalloutBubbleSelected(mapView: KNMapView?, marker: KNMapMarker) {}
            override fun onMarkerAnimateEnded(mapView: KNMapView?, marker: KNMapMarker) {}
        }
        val marker = KNMapMarker(view.screenToKatec(FloatPoint(240f, 120f)))
        marker.icon = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888)
        view.addMarker(marker)
        assertEquals(listOf(marker), view.markers)
        // The pin stands on its point: a tap just above the point hits it (the renderer's hit reaches the
        // dispatcher, which hands it to the marker listener), a tap elsewhere misses.
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, 240f, 115f, down)
        touch(MotionEvent.ACTION_UP, 240f, 115f, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50L))
        assertSame(marker, tapped)
        tapped = null
        touch(MotionEvent.ACTION_DOWN, 300f, 400f, down)
        touch(MotionEvent.ACTION_UP, 300f, 400f, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50L))
        assertNull(tapped)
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
}
