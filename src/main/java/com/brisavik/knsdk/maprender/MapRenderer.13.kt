/*
 * Keeps ground objects and marker seals in working maps and publishes shallow cloned snapshots of
 * them under nested locks, so that drawing reads a stable copy, then asks for a redraw. Companion
 * helpers walk the loaded mesh layer data on each pass. They pick a poly or text style for each
 * layer from the main or alternate style, drop layers outside the current level or display type,
 * and sort the rest into buckets the caller owns. GL errors are logged once per code and target.
 * Drawing, GL setup, camera and route work are left to subclasses through the abstract members.
 */
package com.brisavik.knsdk.maprender

import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.camera.GeometryUtil
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.event.MapEventListener
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.gl.BufferCache
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.label.MapText
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.uicustomsupport.idl.KNMapMarkerSeal
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSimpleText
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.DbSyncCallback
import com.brisavik.knsdk.maplayer.MapLayer
import com.brisavik.knsdk.meshdata.LayerData
import com.brisavik.knsdk.meshdata.TextMesh
import com.brisavik.knsdk.monitor.ThermalMonitor
import com.brisavik.knsdk.style.MapStyle
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import javax.microedition.khronos.opengles.GL10
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Subclasses implement the drawing and route members; the shared maps must only be swapped or read
 * under the locks the methods below take, working map first and snapshot second.
 */
abstract class MapRenderer : MapViewBase(), GLSurfaceView.Renderer, MapEventListener, KNMapViewApi, MapOverlayApi {
    /**
     * Zoom level that collectVisibleLayers compares against text style ranges.
     */
    @JvmField
    var cachedState1 = 0
    /**
     * When true, distributeLayers uses its two-bucket grouping and skips hidden ground symbols.
     */
    @JvmField
    var dirty = false
    @JvmField
    var renderUpdateCommand: RenderListener? = null
    @JvmField
    var renderState = 0
    @JvmField
    var cameraList: List<LayerData>? = null
    @JvmField
    var scaleValue = 0f
    /**
     * Zoom level that distributeLayers compares against poly style ranges; it also prefixes label
     * texture keys.
     */
    @JvmField
    var animationState2 = 0
    /**
     * Passed with every GPU error report so reports can be told apart per view.
     */
    @JvmField
    var viewId = 0
    /**
     * Main style; programB is used instead when a pass runs with skipBuildings set.
     */
    @JvmField
    var mapStyle: MapStyle? = null
    @JvmField
    var programB: MapStyle? = null
    lateinit var groundTilesBuffer: ArrayList<MapLayer>
    lateinit var tileArray: Array<MapLayer>
    lateinit var listeners: ArrayList<MapText>
    @JvmField
    var stringCacheA: TextureCache<String>? = null
    @JvmField
    var circleIds2: TextureCache<Int>? = null
    @JvmField
    var handleCache: TextureCache<Int>? = null
    @JvmField
    var viewMatrix: FloatArray? = null
    lateinit var modelMatrix3: FloatArray
    lateinit var sceneMatrix: FloatArray

    /**
     * Working seal map; markerSeals2 holds the snapshot that snapshotMarkerSeals publishes.
     */
    lateinit var markerSeals: LinkedHashMap<Int, KNMapMarkerSeal>
    lateinit var markerSeals2: LinkedHashMap<Int, KNMapMarkerSeal>
    /**
     * Working ground object map; groundObjectMapAlt is the snapshot that collectGroundObjects
     * reads.
     */
    lateinit var groundObjectMap: LinkedHashMap<Int, KNMapGroundObjectConstants>
    lateinit var groundObjectMapAlt: LinkedHashMap<Int, KNMapGroundObjectConstants>
    lateinit var cornerPoints: Array<FloatPoint>
    @JvmField
    var cameraLayer: BufferCache? = null

    lateinit var displayType2: KNDisplayType
    /**
     * Grows by one "id," entry per positive mesh id in distributeLayers, and nothing in this class
     * resets it.
     */
    lateinit var pendingKey: String

    /**
     * Looks up each key of the given map in the snapshot, in that map's key order, and skips keys
     * with no entry. The map's values are ignored. The lock is taken on whichever snapshot object
     * is current when the call starts.
     */
    fun collectGroundObjects(map: LinkedHashMap<Int, Int>): ArrayList<KNMapGroundObjectConstants> {
        val retList = arrayListOf<KNMapGroundObjectConstants>()

        synchronized(this.groundObjectMapAlt) {
            for (key in map.keys) {
                groundObjectMapAlt[key]?.let { constants ->
                    retList.add(constants)
                }
            }
        }
        return retList
    }

    /**
     * Inserts or replaces the object by innerId, so a duplicate id overwrites the earlier object.
     * It records the object's priority in orderMap, hands it the renderer's update command and
     * republishes the snapshot.
     */
    fun addGroundObject(groundObjectConstants: KNMapGroundObjectConstants, orderMap: LinkedHashMap<Int, Int>) {
        synchronized(this.groundObjectMap) {
            this.groundObjectMap[groundObjectConstants.innerId] = groundObjectConstants
            // Reordering happens before the clone so that the snapshot keeps the same iteration
            // order.
            sortVisibleObjects(this.groundObjectMap)
            orderMap[groundObjectConstants.innerId] = groundObjectConstants.innerPriority
            groundObjectConstants.renderUpdateCommand = this.renderUpdateCommand
            orderMap.toSortedMap { key1, key2 ->
                MapRenderer.compareByPriority(key1, key2)
            }

            synchronized(this.groundObjectMapAlt) {
                // Swapping in a shallow clone leaves readers of the old snapshot with an unchanged
                // map, while the object instances themselves stay shared.
                this.groundObjectMapAlt = this.groundObjectMap.clone() as LinkedHashMap<Int, KNMapGroundObjectConstants>
            }
        }

        // Called after both locks are released, so the redraw request never holds them.
        this.requestRender()
    }

    /**
     * Prunes the working seal map with retainPriorityMarkers, then publishes a shallow clone under
     * the same lock order that addGroundObject uses.
     */
    final override fun snapshotMarkerSeals() {
        synchronized(this.markerSeals) {
            retainPriorityMarkers(this.markerSeals)
            synchronized(this.markerSeals2) {
                this.markerSeals2 = this.markerSeals.clone() as LinkedHashMap<Int, KNMapMarkerSeal>
            }
        }

        this.requestRender()
    }

    /**
     * A null or empty id becomes the interned constant "nothings", so selectedFloor is never null
     * or empty afterwards. The floor work runs in SelectFloorRoutine on the background dispatcher
     * and reports through result. This method returns before that work finishes, and each call
     * launches it in a new scope.
     */
    fun selectFloor(floorId: String?, result: (Int?, Int?, String?) -> Unit) {
        var floor = floorId
        if (floor.isNullOrEmpty()) {
            floor = "nothings".intern()
        }
        this.selectedFloor = floor
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("selectFloor"), block = SelectFloorRoutine(result, this))
    }

    /**
     * A null gl counts as no error. Each distinct "code target" pair is logged once per renderer,
     * and ThermalMonitor's shared map then stops repeat reports of the same code from reaching
     * reportGpuError.
     */
    fun checkGlError(gl: GL10?, logTarget: String) {
        // This line is responsible for retrieving the OpenGL error code.
        val error = gl?.glGetError() ?: 0

        val errorString = "$error $logTarget".intern()

        if (error != 0 && !this.loggedGlErrors().contains(errorString)) {
            this.loggedGlErrors().add(errorString)

            // Any code outside this list becomes GL_UNDEFINED_ERROR.
            val errorMessage = when (error) {
                GLES30.GL_FRAMEBUFFER_UNDEFINED -> "GL_FRAMEBUFFER_UNDEFINED"
                GLES20.GL_FRAMEBUFFER_UNSUPPORTED -> "GL_FRAMEBUFFER_UNSUPPORTED"
                GL10.GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                GL10.GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                GL10.GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                GL10.GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                GL10.GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                GL10.GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                GLES20.GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                else -> "GL_UNDEFINED_ERROR"
            }

            if (!ThermalMonitor.getSharedTransIds().containsKey(error)
                || !ThermalMonitor.getSharedTransIds().contains(errorMessage)) {

                ThermalMonitor.getSharedTransIds().put(error, errorMessage)

                // For example: "[code : 1282], [message: GL_INVALID_OPERATION], logTarget:
                // drawScene".
                val message = "[code : $error], [message: $errorMessage], logTarget: $logTarget"

                ThermalMonitor.reportGpuError(this.viewId, message)
            }
        }
    }

    companion object {
        @JvmStatic
        fun compareByPriority(integer1: Int?, integer2: Int?): Int {
            return (integer1 ?: 0) - (integer2 ?: 0)
        }

        /**
         * Walks every layer data entry and routes each styled layer into the caller's lists;
         * layers with no style, or outside the level range or display type, are dropped. In dirty
         * mode, ground symbols that are not hidden go to groundPolys and all other layers go to
         * linesAndPolys. Otherwise ground symbols go to groundPolys, lines and polygons go to
         * symbols, and buildings that are not hidden and are in view fill layerArray starting at
         * index.
         */
        @JvmStatic
        fun distributeLayers(renderer: MapRenderer, polygonMap: LinkedHashMap<Int, KNMapGroundObjectConstants>, textMap: LinkedHashMap<String, KNMapSimpleText>, groundPolys: ArrayList<MapLayer>, linesAndPolys: ArrayList<MapLayer>, symbols: ArrayList<MapLayer>, layerArray: Array<MapLayer>, index: Ref.IntRef, layerDataList: List<LayerData>?, skipBuildings: Boolean) {
            // A null list returns at once, before anything is mutated.
            for (layerData in layerDataList ?: return) {
                if (layerData.meshId > 0) {
                    // For example, mesh ids 12 and 30 append "12,30,".
                    renderer.pendingKey = renderer.pendingKey + layerData.meshId + ","
                }

                // With a single layer data entry the view test is skipped and the flag is true.
                // With more than one entry, the entry's points are tested against the camera with
                // 24, where the building test below passes 8.
                val cullFromZero = if ((layerDataList?.size ?: 0) > 1) {
                    GeometryUtil.isInView(renderer.mapCamera(), renderer, layerData.points, 24)
                } else true

                // Only on the main pass, with the outline flag on and a known mesh id, is an
                // outline polygon written; it is keyed by mesh id, so a repeated id replaces the
                // earlier outline.
                if (renderer.meshOutlineFlag().get() && layerData.meshId != -1 && !skipBuildings) {
                    // Red when the mesh version differs from the configured one
                    val color = if (layerData.meshVersion > -1L) {
                        // Without a configuration the expected version is -1, so any version of 0
                        // or more is drawn red.
                        if (layerData.meshVersion.toInt() != (KNSDK.configuration?.meshVersion ?: -1)) Color.RED else Color.BLACK
                    } else {
                        Color.BLACK
                    }
                    polygonMap[layerData.meshId] =
                        KNMapPolygon(layerData.points, 0, color)

                    if (layerData.meshVersion != -1L) {
                        // For example, version 3 and id 57 give "_3_57", and at level 15 the
                        // texture key becomes "15__3_57".
                        val key = "_${layerData.meshVersion}_${layerData.meshId}"
                        val simpleText = KNMapSimpleText().apply {
                            this.meshVersion = layerData.meshVersion
                            this.meshId = layerData.meshId
                            this.position = FloatPoint(
                                layerData.mbr?.centerX() ?: 0f,
                                layerData.mbr?.centerY() ?: 0f
                            )
                        }
                        val fullKey = "${renderer.animationState2}_$key"
                        // Vertices are built only when the label texture is already cached;
                        // otherwise the text is stored without them.
                        renderer.stringCacheA?.getTexture(fullKey)?.let { texture ->
                            val size = texture.getSize()
                            simpleText.makeVtx(size.first, size.second)
                        }
                        textMap[key] = simpleText
                    }
                }

                // Iterates over a copy of geometryLayers, and null entries are skipped.
                layerData.geometryLayers.let { ArrayList(it) }.forEach { layer ->
                    layer?.apply {
                        visible = !cullFromZero
                        priority = layerData.layerPriority

                        // Pick the style: the first one for type 1, otherwise by type from the alternate or the main styler
                        bounds = when {
                            getType() == 1 -> renderer.mapStyle?.getFirstPolyStyle()
                            skipBuildings -> renderer.programB?.getPolyStyle(getType())
                            else -> renderer.mapStyle?.getPolyStyle(getType())
                        }

                        bounds?.let style@{ style ->
                            when {
                                // Type 1 bypasses the level and display checks.
                                getType() == 1 -> {}
                                // Other types are skipped when the level lies outside [minLevel,
                                // maxLevel]; for example, min 10 and max 16 at level 17 drop the
                                // layer.
                                style.minLevel > renderer.animationState2
                                        || renderer.animationState2 > (style.maxLevel)
                                        || !style.displayType.isMatchedWith(renderer.displayType2) -> return@style
                                else -> {}
                            }

                            if (renderer.dirty) {
                                if ((this as DbSyncCallback).getGeometryType() == GeometryLayerType.GROUND_SYMBOL) {
                                    // Hidden ground symbols are left out only in this mode; the
                                    // other branch still adds them.
                                    if (!hidden) {
                                        groundPolys.add(this)
                                    }
                                } else {
                                    linesAndPolys.add(this)
                                }
                            } else {
                                val geometryLayer = this as DbSyncCallback
                                when (geometryLayer.getGeometryType()) {
                                    GeometryLayerType.GROUND_SYMBOL -> groundPolys.add(this)
                                    GeometryLayerType.LINE,
                                    GeometryLayerType.POLYGON -> symbols.add(this)
                                    GeometryLayerType.BUILDING -> {
                                        // Each kept building takes the next slot and advances the
                                        // shared index, so successive calls append. If layerArray
                                        // is too small, an ArrayIndexOutOfBoundsException is
                                        // thrown.
                                        if (!hidden && GeometryUtil.isInView(renderer.mapCamera(), renderer, geometryLayer.getPoints(), 8)) {
                                            layerArray[index.element++] = this
                                        }
                                    }
                                    else -> {}
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only TextMesh entries contribute. Text and symbol layers alike have flagged set to
         * skipBuildings and their style taken from mapStyle, or from programB on a skipBuildings
         * pass. A layer is kept when cachedState1 lies inclusively inside its style range and the
         * display type matches. This is a different level field from the one distributeLayers
         * uses.
         */
        @JvmStatic
        fun collectVisibleLayers(renderer: MapRenderer, textList: ArrayList<MapLayer>, symbolTextList: ArrayList<MapLayer>, layerDataList: List<LayerData>?, skipBuildings: Boolean) {
            for (layerData in layerDataList ?: return) {
                (layerData as? TextMesh)?.layers?.forEach { textLayer ->
                    textLayer.flagged = skipBuildings
                    textLayer.bounds = if (!skipBuildings) {
                        renderer.mapStyle?.getTextStyle(textLayer.styleKey)
                    } else {
                        renderer.programB?.getTextStyle(textLayer.styleKey)
                    }
                    // A null style drops the layer, although its flag and bounds have already been
                    // written.
                    textLayer.bounds?.let { style ->
                        if (style.minLevel <= renderer.cachedState1
                            && style.maxLevel >= renderer.cachedState1
                            && style.displayType.isMatchedWith(renderer.displayType2)) {
                            textList.add(textLayer)
                        }
                    }
                }

                (layerData as? TextMesh)?.symbolLayers?.forEach { symbolLayer ->
                    symbolLayer.flagged = skipBuildings
                    symbolLayer.bounds = if (!skipBuildings) {
                        renderer.mapStyle?.getTextStyle(symbolLayer.styleKey)
                    } else {
                        renderer.programB?.getTextStyle(symbolLayer.styleKey)
                    }
                    symbolLayer.bounds?.let { style ->
                        if (style.minLevel <= renderer.cachedState1
                            && style.maxLevel >= renderer.cachedState1
                            && style.displayType.isMatchedWith(renderer.displayType2)) {
                            symbolTextList.add(symbolLayer)
                        }
                    }
                }
            }
        }

    }

    open fun onFrameStart() {}

    abstract fun initGlResources()

    abstract fun drawScene()

    open fun onResume() {}

    abstract fun releaseResources()

    abstract fun getRouteCount(): Int

    abstract fun updateCamera()

    abstract fun refreshOverlays()

    open fun onLayoutChanged() {}

    abstract fun resetTracking()

    abstract fun startTracking()

    abstract fun getZoomRange(): Pair<Int, Int>

    abstract fun applyZoomRange()

    open fun onTouchReleased() {}

    abstract fun stopAnimation()

    abstract fun flushRenderQueue()

    /**
     * Declared to throw InterruptedException, so callers must handle an interrupted wait.
     */
    @Throws(InterruptedException::class)
    abstract fun computeRouteDistance(list: List<KNRoute?>?, list2: List<FloatArray?>?, output: ArrayList<FloatArray?>?): Float

    @Throws(InterruptedException::class)
    abstract fun computeRouteDistanceByGroup(list: List<KNRoute?>?, list2: List<FloatArray?>?, hashMap: java.util.HashMap<Int?, ArrayList<FloatArray?>?>?): Float

    abstract fun updateSpeedData(bufferCache: BufferCache?, str: String?, iArray: IntArray?, fArray: FloatArray?, j: Long)

    open fun updateTargetIdc(bufferCache: BufferCache?, hashData: String, targetAddressArray: IntArray, targetIdc: IntArray, j: Long) {}

    abstract fun updateShortData(bufferCache: BufferCache?, str: String?, iArray: IntArray?, sArray: ShortArray?, j: Long)

    abstract fun setHashData(hash: String?)

    abstract fun setRouteList(list: ArrayList<*>?)

    open fun onPostRender() {}

    final override fun animateCamera(cameraUpdate: KNMapCameraUpdate, duration: Long, deferred: Boolean, backRotate: Boolean) {

    }

    abstract fun addRoutes(list: ArrayList<*>?)

    open fun setCarCanvases(canvas: List<KNCarCanvas>) {}

    open fun onPreRender() {}

    final override fun cullPassedRoute(guideLocation: KNLocation, enabled: Boolean) {}

    @Throws(InterruptedException::class)
    abstract fun awaitRender(enabled: Boolean)

    final override fun moveCamera(cameraUpdate: KNMapCameraUpdate, immediate: Boolean, animate: Boolean) {

    }

    final override fun setZoomRange(zMin: Float, zMax: Float) {}

    /**
     * Averages frame durations over windows of roughly one second, recomputing the average from
     * the running totals on every frame.
     */
    class FrameRateCounter {
        @JvmField
        var totalTime: Long = 0
        @JvmField
        var frameCount: Int = 0
        @JvmField
        var windowStart = 0L
        @JvmField
        var averageFrameTime = 0L
        @JvmField
        var targetFps: Float
        @JvmField
        val windowMillis: Float

        init {
            System.nanoTime()
            System.nanoTime()
            this.targetFps = 40.0f
            this.windowMillis = 1000.0f
        }

        fun recordFrame(deltaTime: Long) {
            // The first frame of a window stamps its start time.
            if (this.frameCount == 0) {
                this.windowStart = System.currentTimeMillis()
            }

            // Once more than 1000 ms have passed, the totals reset before this frame is added, so
            // the average covers only the new window.
            if (System.currentTimeMillis() - this.windowStart > 1000L) {
                this.windowStart = System.currentTimeMillis()
                this.frameCount = 0
                this.totalTime = 0L
            }

            this.frameCount = this.frameCount + 1
            this.totalTime = this.totalTime + deltaTime

            // frameCount is at least 1 here. Integer division truncates, so frames of 20 and 25
            // give 22.
            this.averageFrameTime = this.totalTime / this.frameCount
        }

        fun getWindowMillis(): Float = this.windowMillis

        /**
         * Returns 81.5% of targetFps, which is 32.6 for the default of 40, and 0 when the target
         * is zero or negative.
         */
        fun getFps(): Float {
            val fps = this.targetFps
            return if (!(fps <= 0.0f)) 0.815f * fps else 0.0f
        }
    }
}
