/*
 * Base map renderer that sets up the shared GL-side state every map view needs, then starts
 * background monitoring and touch handling. Construction runs in a fixed order: property
 * initializers allocate matrices, caches and direct buffers, and the init blocks fill in inherited
 * display fields and prefill the quad buffers. Only after that is the route arrow layer set up. A
 * monitor handler on its own looper then reports frame and mesh-upload timings once a second. A
 * click callback resolves a touch into a POI click or a miss.
 */
package com.brisavik.knsdk.maprender

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.SparseBooleanArray
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.R
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.core.RenderState
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.getFontScaleFactor
import com.brisavik.knsdk.gl.BufferCache
import com.brisavik.knsdk.gl.FrameClock
import com.brisavik.knsdk.label.LabelFonts
import com.brisavik.knsdk.label.LabelPlacer
import com.brisavik.knsdk.label.PoiOverlapSolver
import com.brisavik.knsdk.label.RouteArrowLayer
import com.brisavik.knsdk.listener.ClickCallback
import com.brisavik.knsdk.listeners.MapEventListener
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.uicustomsupport.idl.KNMapMarkerSeal
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSimpleText
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.GroundItem
import com.brisavik.knsdk.ParkingLayerEntry
import com.brisavik.knsdk.RouteLayer
import com.brisavik.knsdk.monitor.RenderMonitor
import com.brisavik.knsdk.overlays.MapText
import com.brisavik.knsdk.render.ActiveRenderCounter
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.style.MapStyle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Abstract renderer that is both the GLSurfaceView renderer and the map's event and overlay API,
 * built on MapViewBase. The init blocks below assign many of MapViewBase's properties, such as
 * displayType, cameraLayer and labelPlacer.
 */
abstract class MapRenderer(
    mapStyler: MapStyle,
    styleB: MapStyle?,
    viewId: Int,
    ctx: Context,
    density: Float,
    dipUtils: DipConverter
) : MapViewBase(ctx, density, dipUtils), GLSurfaceView.Renderer, MapEventListener, KNMapViewApi, MapOverlayApi {

    /**
     * Listener handed to the render state when it is created.
     */
    var renderUpdateCommand: RenderListener? = null

    /**
     * Passed to the style's getBackgroundColor during construction, while it still holds false.
     */
    var isFlat: Boolean = false

    val viewId: Int = viewId

    val minTilt: Float = 0.72f

    /**
     * Taken from the SDK map manager during construction. Both PoiOverlapSolver instances assert
     * it is non-null, so a null here fails construction.
     */
    var cameraState2: MapController? = KNSDK.mapManager!!.a()

    var mapStyle: MapStyle? = mapStyler
    var programB: MapStyle? = styleB

    var zoomIdx: Int = 100
    var zoomIdy: Int = 100

    val cameraUpdatePending: AtomicBoolean = AtomicBoolean(false)

    var primaryCamera: PoiOverlapSolver
    var secondaryCamera: PoiOverlapSolver

    init {
        // The level bounds' center is used only when there is no level data or it reports empty
        primaryCamera = PoiOverlapSolver(
            viewId, dipUtils,
            if (MapSession.getCurrentLevelData()?.isEmptyData() == false) 400000
            else MapSession.getCurrentLevelData()?.getBounds()?.centerX() ?: 400000,
            if (MapSession.getCurrentLevelData()?.isEmptyData() == false) 400000
            else MapSession.getCurrentLevelData()?.getBounds()?.centerY() ?: 400000,
            cameraState2!!
        )
        // Built with the same arguments as primaryCamera, so both solvers start from the same
        // center and share cameraState2.
        secondaryCamera = PoiOverlapSolver(
            viewId, dipUtils,
            if (MapSession.getCurrentLevelData()?.isEmptyData() == false) 400000
            else MapSession.getCurrentLevelData()?.getBounds()?.centerX() ?: 400000,
            if (MapSession.getCurrentLevelData()?.isEmptyData() == false) 400000
            else MapSession.getCurrentLevelData()?.getBounds()?.centerY() ?: 400000,
            cameraState2!!
        )
    }

    var markerList: ArrayList<GroundItem> = ArrayList()
    val layerObjects: ArrayList<MapText> = ArrayList()
    val routeItemsRender: ArrayList<MapText> = ArrayList()

    var markerRenderList: ArrayList<ParkingLayerEntry> = ArrayList()
    var markerRemoveList: ArrayList<ParkingLayerEntry> = ArrayList()
    var groundSymbolItems: ArrayList<GroundItem> = ArrayList()
    var groundTiles: ArrayList<RouteLayer> = ArrayList()
    var groundTilesBuffer: ArrayList<RouteLayer> = ArrayList()

    var tileArray: Array<RouteLayer?> = arrayOfNulls(2)
    val tileCache: ArrayList<RouteLayer> = ArrayList()
    var cachedTiles: ArrayList<RouteLayer> = ArrayList()
    var groundObjectRemoveList: ArrayList<RouteLayer> = ArrayList()

    val circleList: ArrayList<MapText> = ArrayList()
    val listeners: ArrayList<MapText> = ArrayList()

    var stringCacheA: TextureCache<String> = TextureCache(400, true)
    var stringCacheB: TextureCache<String> = TextureCache(400, true)
    var circleIds2: TextureCache<Int> = TextureCache(150, false)
    var endHandle: TextureCache<Int> = TextureCache(350, true)
    var handleCache: TextureCache<Int> = TextureCache(512, true)

    val glReady: AtomicBoolean = AtomicBoolean(true)

    var projectionMatrix: FloatArray = FloatArray(16)
    var viewMatrix: FloatArray = FloatArray(16)
    var modelMatrix: FloatArray = FloatArray(16)
    val mvpMatrix: FloatArray = FloatArray(16)
    var viewMatrix2: FloatArray = FloatArray(16)
    val mvpMatrix2: FloatArray = FloatArray(16)
    var inverseMatrix: FloatArray = FloatArray(16)
    val modelMatrix2: FloatArray = FloatArray(16)
    val modelMatrix3: FloatArray = FloatArray(16)
    val billboardMatrix: FloatArray = FloatArray(16)
    var inverseMvp: FloatArray = FloatArray(16)
    val identityMatrix: FloatArray = FloatArray(16)
    val inverseMvpAlt: FloatArray = FloatArray(16)
    val inverseMvpAlt2: FloatArray = FloatArray(16)
    var matrixHash: Int = -1

    var visibleFlags: SparseBooleanArray = SparseBooleanArray()
    var selectedFlags: SparseBooleanArray = SparseBooleanArray()

    /**
     * Mid-gray opaque RGBA default, which the init block overwrites component by component from
     * the style's background color.
     */
    val backgroundColor2: FloatArray = floatArrayOf(0.5f, 0.5f, 0.5f, 1.0f)
    val cameraState: CameraState = CameraState()
    val bufferB: CameraState = CameraState()
    val bufferC: CameraState = CameraState()
    var activeMarkerId: Int = -1
    var activeRouteId: Int = -1
    var lineWidth: Float = 1.0f

    val renderState: RenderState = RenderState().apply { setRenderListener(renderUpdateCommand) }

    val carCanvasMap: LinkedHashMap<Int, KNCarCanvas> = LinkedHashMap()
    val markerSeals: LinkedHashMap<Int, KNMapMarkerSeal> = LinkedHashMap()
    var markerSeals2: LinkedHashMap<Int, KNMapMarkerSeal> = LinkedHashMap()

    val circleIds: LinkedHashMap<Int, Int> = LinkedHashMap()
    val groupIndexMap: LinkedHashMap<Int, Int> = LinkedHashMap()
    val groupCountMap: LinkedHashMap<Int, Int> = LinkedHashMap()

    val groundObjectMap: LinkedHashMap<Int, KNMapGroundObjectConstants> = LinkedHashMap()
    var groundObjectMapAlt: LinkedHashMap<Int, KNMapGroundObjectConstants> = LinkedHashMap()
    val groundObjectConstants: LinkedHashMap<Int, KNMapGroundObjectConstants> = LinkedHashMap()
    val simpleTextMap: LinkedHashMap<String, KNMapSimpleText> = LinkedHashMap()

    /**
     * Receives this before construction has finished. Its setup() is called only near the end of
     * the last init block, after the buffers are filled.
     */
    val routeController: RouteArrowLayer = RouteArrowLayer(this)

    val viewBounds: MBR = MBR(IntPoint(0, 0), IntPoint(0, 0))
    val cameraBounds: MBR = MBR(IntPoint(0, 0), IntPoint(0, 0))
    val anchorPoint: FloatPoint = FloatPoint(-1.0f, -1.0f)
    val cornerPoints: Array<FloatPoint> = arrayOf(
        FloatPoint(0.0f, 0.0f),
        FloatPoint(0.0f, 0.0f),
        FloatPoint(0.0f, 0.0f),
        FloatPoint(0.0f, 0.0f)
    )
    val busy: AtomicBoolean = AtomicBoolean(false)

    var anchorX2: Float = 0.5f
    var anchorY2: Float = 0.5f
    var anchorOffsetX: Float = 0.5f
    var anchorOffsetY: Float = 0.5f
    var alphaFactor: Float = 1.0f
    var halfFrustumHeight: Float = -1.0f

    val glIndices: IntArray = intArrayOf(-1, -1, -1)

    var anchorX: Float = 1.0f
    var anchorY: Float = 1.0f

    /**
     * 6400 bytes hold 1600 floats, which is 200 quads of 8 floats. The init loop writes exactly
     * 200 quads, so this buffer is filled to capacity.
     */
    var vertexBuffer: FloatBuffer? = ByteBuffer.allocateDirect(6400).order(ByteOrder.nativeOrder()).asFloatBuffer()
    /**
     * Sets how many quads normalBuffer receives: 200 + (20 - 1) * 200 = 4000 quads, which is 32000
     * floats or 128000 bytes and matches its allocation.
     */
    val bufferRows: Int = 20

    /**
     * Sized for exactly 4000 quads; see bufferRows.
     */
    var normalBuffer: FloatBuffer? = ByteBuffer.allocateDirect(128000).order(ByteOrder.nativeOrder()).asFloatBuffer()
    /**
     * Sets how many quads colorBuffer2 receives: 200 + (5 - 1) * 200 = 1000 quads, which is 8000
     * floats or 32000 bytes and matches its allocation.
     */
    val normalBufferId: Int = 5

    /**
     * Same size as vertexBuffer and filled with the same 200 quads.
     */
    var colorBuffer: FloatBuffer? = ByteBuffer.allocateDirect(6400).order(ByteOrder.nativeOrder()).asFloatBuffer()
    /**
     * Sized for exactly 1000 quads; see normalBufferId.
     */
    var colorBuffer2: FloatBuffer? = ByteBuffer.allocateDirect(32000).order(ByteOrder.nativeOrder()).asFloatBuffer()

    val frameClock: FrameClock = FrameClock()

    var trafficLayer: BufferCache = BufferCache(dipUtils, 256, 256, 1)
    var labelTexture: BufferCache = BufferCache(dipUtils, 1028, 0, 12, 0)
    var carLayer: BufferCache = BufferCache(dipUtils, 1028, 2056, 8, 0)
    var carShadowTexture: BufferCache = BufferCache(dipUtils, 1028, 2056, 8, 0)
    var iconShader: BufferCache = BufferCache(dipUtils, 1028, 0, 12, 0)
    var carShader: BufferCache = BufferCache(dipUtils, 1028, 4112, 8, 0)
    var arrowLayer: BufferCache = BufferCache(dipUtils, 256, 256, 1)
    var groundTexture: BufferCache = BufferCache(dipUtils, 512, 2048, 8, 0)
    var arrowTexture: BufferCache = BufferCache(dipUtils, 64, 0, 12, 0)
    var dotTexture: BufferCache = BufferCache(dipUtils, 8, 0, 12, 0)
    var labelLayer: BufferCache = BufferCache(dipUtils, 4, 0, 12, 0)
    var fogShader: BufferCache = BufferCache(dipUtils, 512, 0, 12, 0)
    var camera: BufferCache = BufferCache(dipUtils, 256, 256, 8, 0)
    val cameraController: BufferCache = BufferCache(dipUtils, 256, 256, 8, 0)

    /**
     * Assigns MapViewBase's cameraLayer and hudLayer once the property initializers above have
     * run.
     */
    init {
        cameraLayer = BufferCache(dipUtils, 4, 0, 12, 0)
        hudLayer = BufferCache(dipUtils, 512, 0, 12, 0)
    }

    /**
     * The monitor handler reads its frameCount and averageFrameTime once a second.
     */
    val animationState: FrameRateCounter = FrameRateCounter()

    var zoomScale: Float = 1.0f

    /**
     * Assigns inherited display, color and gesture settings before prepareView runs, so
     * prepareView sees these values rather than defaults.
     */
    init {
        displayType = KNDisplayType.KNDisplayType_DRIVE
        displayType2 = displayType
        backgroundColor = FloatArray(4)
        fogColor = FloatArray(4)
        ambientColor = FloatArray(4)
        isTiltEnabled = true
        isRotateEnabled = true
        buildingsEnabled = true
        frameStartTime = System.currentTimeMillis() - getStartTime()
        frameLimit = 2
        context = ctx
        isCameraDirty = AtomicBoolean(false)
        labelPlacer = LabelPlacer()
        cameraLock = LabelPlacer()
        appliedPoiRatio = getFontScaleFactor()
        endAngle = 0.16f
        prepareView()

        val identifier = appContext().resources.getIdentifier("status_bar_height", "dimen", "android")
        if (identifier > 0) {
            appContext().resources.getDimensionPixelSize(identifier)
        }

        run {
            val levelIds1: ArrayList<Int> = ArrayList()
            val levelIds2: ArrayList<Int> = ArrayList()
            val levelIds3: ArrayList<Int> = ArrayList()
            val levelIds4: ArrayList<Int> = ArrayList()
            val levelIds5: ArrayList<Int> = ArrayList()
            val i = 1

            levelIds1.add(3)

            levelIds2.add(i)
            levelIds2.add(4)
            levelIds2.add(5)

            levelIds3.add(4)
            levelIds3.add(5)

            levelIds4.add(5)
            levelIds4.add(4)
            levelIds4.add(2)
            levelIds4.add(i)

            levelIds5.add(4)
        }

        // Copies four color components from the style into backgroundColor2. A null style or a
        // null component makes the !! throw a NullPointerException, which aborts construction.
        val styleColors = mapStyle?.getBackgroundColor(isFlat)
        for (i in 0 until 4) {
            if (styleColors?.get(i) == null) {
                mapStyle?.toString()
            }
            backgroundColor2[i] = styleColors?.get(i)!!
        }

        // Fill the buffers with repeated unit quad texture coordinates
        val texCoords = floatArrayOf(0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f)
        // Each pass appends one 8-float unit quad to all four buffers. After 200 passes,
        // vertexBuffer and colorBuffer are full. The buffers' positions are left at the end, so
        // any reader must rewind first.
        for (i in 0 until 200) {
            vertexBuffer?.put(texCoords)
            colorBuffer?.put(floatArrayOf(0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f))
            colorBuffer2?.put(floatArrayOf(0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f))
            normalBuffer?.put(texCoords)
        }
        // 3800 extra quads fill normalBuffer to its 4000, while colorBuffer2 takes only the first
        // 800 of them to reach 1000. If bufferRows or normalBufferId changes without resizing the
        // allocations, the puts throw BufferOverflowException.
        val extraQuads = (bufferRows - 1) * 200
        for (i in 0 until extraQuads) {
            normalBuffer?.put(floatArrayOf(0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f))
            if (i >= 0 && i < (normalBufferId - 1) * 200) {
                colorBuffer2?.put(floatArrayOf(0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f))
            }
        }

        // Runs only after every buffer has been prefilled.
        routeController.setup()
        // Replaces the initializer's corner points with fresh zeroed instances.
        for (i in 0 until 4) {
            cornerPoints[i] = FloatPoint(0.0f, 0.0f)
        }

        // With no monitor thread, no timing reports are sent. The thread is started before its
        // looper is read, because the handler is bound to that looper.
        val thread = monitorThread()
        if (thread != null) {
            thread.start()
            val looper = thread.looper
            // 1: reports the frame interval every second, 3: reports the average mesh upload time every second
            setMonitorHandler(object : Handler(looper) {
                // Messages 1 and 3 each reschedule themselves one second later, so each runs as a
                // loop once something sends it. Any other message stops both loops.
                override fun handleMessage(msg: Message) {
                    val what = msg.what
                    if (what == 1) {
                        // With no frames counted, a fixed 16 is reported in place of an average.
                        if (animationState.frameCount == 0) {
                            val message = Message()
                            val bundle = Bundle()
                            bundle.putLong("animation", 16L)
                            message.what = 7
                            // The message object combines viewId with the current active render
                            // count, both as Long.
                            message.obj = viewId.toLong() + ActiveRenderCounter.count.get()
                            message.data = bundle
                            RenderMonitor.handler.sendMessage(message)
                        } else {
                            val frameTime = animationState.averageFrameTime
                            val message = Message()
                            val bundle = Bundle()
                            bundle.putLong("animation", frameTime)
                            message.what = 7
                            message.obj = viewId.toLong() + ActiveRenderCounter.count.get()
                            message.data = bundle
                            RenderMonitor.handler.sendMessage(message)
                        }
                        sendEmptyMessageDelayed(1, 1000L)
                    } else if (what == 3) {
                        // Averages per key use integer division before conversion. For example,
                        // 250 over 3 uploads gives 83, not 83.33.
                        if (meshUploadWithBindingTime.isNotEmpty() && meshUploadWithBindingTimeCount.isNotEmpty()) {
                            val loadTime = HashMap<Int, Float>()
                            for (key in meshUploadWithBindingTime.keys) {
                                val time: Long = meshUploadWithBindingTime[key] ?: 0L
                                val count: Int = meshUploadWithBindingTimeCount[key] ?: 0
                                loadTime[key] = (time / count.toLong()).toFloat()
                            }
                            val message = Message()
                            val bundle = Bundle()
                            bundle.putSerializable("loadTime", loadTime)
                            message.what = 9
                            message.obj = viewId.toLong() + ActiveRenderCounter.count.get()
                            message.data = bundle
                            RenderMonitor.handler.sendMessage(message)
                            // Clears both maps and the upload window after sending, so each report
                            // covers only the previous second's uploads.
                            meshUploadWithBindingTimeCount.clear()
                            meshUploadWithBindingTime.clear()
                            uploadWindowStart = 0L
                            uploadWindowActive = false
                        }
                        // Rescheduled even when there is nothing to report, keeping the loop
                        // alive.
                        sendEmptyMessageDelayed(3, 1000L)
                    } else {
                        removeMessages(1)
                        removeMessages(3)
                    }
                }
            })
        }

        // Both fonts are registered globally with LabelFonts, so every label placer draws with
        // them.
        val fontMedium = ctx.resources.getFont(R.font.pretendard_medium)
        val fontSemibold = ctx.resources.getFont(R.font.pretendard_semibold)
        LabelFonts.setFonts(fontMedium, fontSemibold)

        addClickCallback(object : ClickCallback {
            override fun onTouch() {
                // Only raises the flag. The touch is resolved when finish() runs.
                synchronized(circleList) { pendingTouch.set(true) }
            }

            override fun finish() {
                // The flag is consumed exactly once, so a repeated finish() without a new touch
                // reports a miss.
                if (pendingTouch.get()) {
                    pendingTouch.set(false)
                    val point = lastTouchPoint
                    var candidates: Pair<Long, Pair<Array<String>, Pair<FloatPoint, Any?>>>? = null
                    try {
                        val size2 = touchCache?.size ?: 0
                        // Blocks the calling thread until searchRouteCandidate finishes on the app
                        // dispatcher. Any exception is printed and leaves candidates null, which
                        // becomes a miss click.
                        runBlocking(
                            CoroutineScope(AppDispatchers.getDispatcher()).coroutineContext
                        ) {
                            candidates = searchRouteCandidate(point, size2)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // The POI click receives the Long id, the string array and the FloatPoint. The
                    // candidate's final Any? element is not passed on.
                    val result = candidates
                    if (result != null) {
                        poiClickListener?.onPoiClick(
                            result.first,
                            result.second.first,
                            result.second.second.first
                        )
                    } else {
                        poiClickListener?.onMissClick()
                    }
                } else {
                    // A finish() with no preceding onTouch always reports a miss.
                    poiClickListener?.onMissClick()
                }
            }
        })

        // Runs after all buffers, caches and callbacks exist. isMultiView and pendingKey are
        // assigned after it.
        updateTileBounds()
        isMultiView = true
        pendingKey = ""
    }

}
