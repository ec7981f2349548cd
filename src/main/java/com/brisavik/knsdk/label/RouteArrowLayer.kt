/*
 * Keeps route-line geometry and guidance-arrow state for a map renderer, with parallel main and
 * sub copies that the small isSub accessors choose between. setup must run first: it fills fixed
 * quad vertices and colors and starts two HandlerThreads, one that starts the pending arrow job
 * and one that stores route indexes posted as messages. updateArrow compares camera scale, current
 * link and change flags with the last call and, when something changed, queues a lazy background
 * coroutine running buildArrow, then posts a delayed message so the arrow thread starts it. The
 * two buildVertices methods expand a polyline into triangle vertex arrays with joins at the
 * corners, buildIndoorRangeMap groups indoor route vertices by building and floor, and clearAll
 * empties the caches.
 */
package com.brisavik.knsdk.label

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.SparseArray
import com.brisavik.knsdk.R
import com.brisavik.knsdk.cache.Texture
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.geometry.FloatPoints
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.listener.createRouteActor
import com.brisavik.knsdk.listener.dispatchColorUpdate
import com.brisavik.knsdk.listener.isDrawableLink
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.knmapview.options.KNRouteColor
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.converter.KNRouteColorToGLCode
import com.brisavik.knsdk.route.RouteLink
import com.brisavik.knsdk.trafficcolor.TrafficColorSet
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.text.DecimalFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.math.tan
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * absRenderer supplies the app context for decoding textures at construction, the quad half sizes
 * read in setup, camera scale, night mode, indoor selection and the fastUpdate flag read by
 * updateArrow.
 */
public class RouteArrowLayer(public val absRenderer: MapRenderer) {
    /**
     * Lazy Deferred made by updateArrow; only arrowHandler's handleMessage starts it. Assigning a
     * new one does not cancel a job that is already running.
     */
    public var routeJob: Job? = null
    /**
     * Bound to mainThread's looper in setup. While null, before setup or after clearArrowHandler,
     * updateArrow's posts are skipped and the lazy routeJob never starts.
     */
    public var arrowHandler: Handler? = null
    /**
     * Written on subThread by indexHandler for any message whose what is not 1; read by startIndex
     * on the caller's thread.
     */
    public var mainIdx: Int = 0
    /**
     * Created in setup; messages must carry an Int in obj, or the cast in handleMessage throws on
     * subThread.
     */
    public var indexHandler: Handler? = null
    public var subIdx: Int = 0
    /**
     * While true, startIndex returns 0 for the main side instead of mainIdx; subIdxFixed does the
     * same for the sub side.
     */
    public var mainIdxFixed: Boolean = false
    public var subIdxFixed: Boolean = false
    public var mainSegIdx: Int = 0
    /**
     * Set once updateArrow reaches a non-negative index; no shown code clears it.
     */
    public var arrowShown: Boolean = false
    public var subSegIdx: Int = 0
    public var mainLocation: KNLocation? = null
    public var subLocation: KNLocation? = null
    /**
     * Allocated by the buildVertices methods and regrown only when the needed count exceeds its
     * size, so it can be longer than the data written into it.
     */
    public var mainVertices: FloatArray? = null
    public var subVertices: FloatArray? = null
    public var mainHalfWidth: Float = 0.0f
    public var subHalfWidth: Float = 0.0f
    /**
     * Used as a float count when sizing mainVertices. Both buildVertices methods write 24 floats
     * for the first segment and 48 per further point, so n points need 24 + 48 * (n - 2); for 4
     * points that is 120.
     */
    public var mainVertexCount: Int = 0
    public var currentLocation: KNLocation? = null
    public var subVertexCount: Int = 0
    /**
     * Set in setup to halfHeight * tan(atan2(halfWidth, halfHeight) / 2). With halfWidth =
     * halfHeight = 1 the angle is pi/4, half is pi/8, giving about 0.414.
     */
    public var arrowBaseOffset: Float = 0.0f
    public var hasRoute: Boolean = false
    /**
     * With mainChanged, forces updateArrow past its "nothing changed" check for that side;
     * mainChanged is cleared once an update gets past the index checks.
     */
    public var subChanged: Boolean = false
    public var mainChanged: Boolean = false
    public var mainTheme: KNMapRouteTheme? = null
    public var subTheme: KNMapRouteTheme? = null

    /**
     * The two-level String-keyed caches below are emptied together by clearAll.
     */
    public val indexMap: HashMap<String, HashMap<String, SparseArray<Int>>> = HashMap()
    public val rangeMap: HashMap<String, HashMap<String, IntRange>> = HashMap()
    public val segmentMap: HashMap<String, HashMap<String, List<ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>>>> = HashMap()
    public val cachedLines: HashMap<String, HashMap<String, ArrayList<FloatArray>>> = HashMap()
    public val cachedArrows: HashMap<String, HashMap<String, ArrayList<FloatArray>>> = HashMap()
    /**
     * updateArrow sets RoundingMode.DOWN before formatting, so a scale of 1234.567 becomes
     * "1234.56"; scale changes below two decimals do not count as changes.
     */
    public val decimalFormat: DecimalFormat = DecimalFormat("#.##")
    /**
     * Set in setup to true only when SystemInfo.apiLevel is 30 or higher.
     */
    public var useNewShader: Boolean = true
    public var needsRebuild: Boolean = true
    public var needsRedraw: Boolean = true
    public val routeList: ArrayList<KNRoute> = ArrayList()
    public val vertexList: ArrayList<FloatArray> = ArrayList()
    public val borderVertexMap: HashMap<Int, ArrayList<FloatArray>> = HashMap()
    public val routeListCopy: ArrayList<KNRoute> = ArrayList()
    /**
     * Looked up by startIndex with the key resolved from the selected indoor id;
     * buildIndoorRangeMap returns a map of this shape but does not store it here.
     */
    public var indoorRangeMap: ConcurrentHashMap<String, LinkedHashMap<String, IntRange>> = ConcurrentHashMap()
    /**
     * Replaced whole by buildIndoorRangeMap, so anyone holding the old reference keeps the old
     * map.
     */
    public var indoorPairMap: ConcurrentHashMap<String, LinkedHashMap<String, MutableList<Pair<Int, Int>>>> = ConcurrentHashMap()
    public val indoorPairCache: ConcurrentHashMap<String, Pair<LinkedHashMap<String, List<RouteLink>>, LinkedHashMap<String, List<IntRange>>>> = ConcurrentHashMap()
    public val idxCache: ConcurrentHashMap<String, ConcurrentHashMap<String, List<Int>>> = ConcurrentHashMap()
    public val rangeCache: ConcurrentHashMap<Int, List<ConcurrentHashMap<String, List<IntRange>>>> = ConcurrentHashMap()
    public val rangeByIdx: ConcurrentHashMap<Int, IntRange> = ConcurrentHashMap()

    init {
        ArrayList<Any>()
    }

    public val floatArrayMap: HashMap<String, HashMap<String, FloatArray>> = HashMap()
    public val cachedVertexLists: HashMap<String, HashMap<String, ArrayList<FloatArray>>> = HashMap()
    public val indexedVertices: HashMap<Int, ArrayList<FloatArray>> = HashMap()
    public val cachedRouteVertices: HashMap<String, HashMap<String, ArrayList<FloatArray>>> = HashMap()
    /**
     * 32 direct bytes in native order hold 8 floats; setup fills them with absolute puts, so the
     * buffer position stays 0.
     */
    public val mainBuffer: FloatBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
    public val subBuffer: FloatBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
    public val alphaOne: Float = 0.76f
    public val alphaTwo: Float = 0.8f
    public val alphaThree: Float = 0.62f
    public var mainAnchor: FloatPoint = FloatPoints.create()
    public var mainTarget: FloatPoint = FloatPoints.create()
    public var subAnchor: FloatPoint = FloatPoints.create()
    public var subTarget: FloatPoint = FloatPoints.create()
    public var mainColor: FloatArray = floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)
    public var subColor: FloatArray = floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)
    /**
     * -1 means no arrow index recorded yet; resetMainLastIdx restores it so the next updateArrow
     * sees a changed link.
     */
    public var mainLastIdx: Int = -1
    public var subLastIdx: Int = -1
    /**
     * Pending and busy flags for each side start true, which lets the first updateArrow call
     * through the gate at the pending/busy check.
     */
    public val mainPending: AtomicBoolean = AtomicBoolean(true)
    public val mainBusy: AtomicBoolean = AtomicBoolean(true)
    public val subPending: AtomicBoolean = AtomicBoolean(true)
    public val subBusy: AtomicBoolean = AtomicBoolean(true)
    public var mainArrowVerts: FloatArray = FloatArray(16)
    public var subArrowVerts: FloatArray = FloatArray(16)
    /**
     * Last formatted scale, shared by main and sub, so an update on one side also refreshes the
     * comparison for the other.
     */
    public var lastDistText: String = "0.0"
    public val mainLabelPos: FloatPoint = FloatPoints.create()
    public val subLabelPos: FloatPoint = FloatPoints.create()
    /**
     * Fallback line and stroke colors used by routeColors when neither side has a theme.
     */
    public val colorTheme: TrafficColorSet = TrafficColorSet(KNRouteColor())
    public val mainIndoorMap: HashMap<Int, List<ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>>> = HashMap()
    public val subIndoorMap: HashMap<Int, List<ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>>> = HashMap()
    public val mainIndoorNested: HashMap<String, HashMap<String, List<ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>>>> = HashMap()
    public val subIndoorNested: HashMap<String, HashMap<String, List<ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>>>> = HashMap()
    public var mainIndoorEnabled: Boolean = true
    public var subIndoorEnabled: Boolean = true
    public val routeLoadLock: AtomicBoolean = AtomicBoolean(false)
    public val routeLoadFlag: AtomicBoolean = AtomicBoolean(false)
    public val arrowLoadLock: AtomicBoolean = AtomicBoolean(true)
    public val arrowLoadFlag: AtomicBoolean = AtomicBoolean(false)
    public val mainLabelMap: HashMap<Int, String> = HashMap()
    public val subLabelMap: HashMap<Int, String> = HashMap()
    /**
     * The name includes hashCode so each instance's threads can be told apart. setup starts both
     * threads, and starting a Thread twice throws, so setup may run only once per instance.
     */
    public val mainThread: HandlerThread = HandlerThread("rg_arrow_thread_#" + hashCode())
    public val subThread: HandlerThread = HandlerThread("update_route_idx_thread_#" + hashCode())
    /**
     * Read once at construction while arrowLoadFlag is still false; later changes to arrowLoadFlag
     * do not reach this value.
     */
    public val loadFlagSnapshot: Boolean = arrowLoadFlag.get()
    public var isReady: Boolean = true
    public var mainCenter: FloatPoint = FloatPoint(0.0f, 0.0f)
    public var subCenter: FloatPoint = FloatPoint(0.0f, 0.0f)
    /** The indoor route's own centers, kept apart from mainCenter and subCenter of the outdoor route. */
    public var indoorMainCenter: FloatPoint = FloatPoint(0.0f, 0.0f)
    public var indoorSubCenter: FloatPoint = FloatPoint(0.0f, 0.0f)

    init {
        FloatPoint(0.0f, 0.0f)
        FloatPoint(0.0f, 0.0f)
    }

    public var mainIndex: Int = -1
    /**
     * A val, so it is always -1; only mainIndex can change.
     */
    public val subIndex: Int = -1
    public val pointCache: ConcurrentHashMap<Boolean, ArrayList<FloatPoint>> = ConcurrentHashMap()
    public val circleList: ArrayList<KNMapCircle> = ArrayList()

    /**
     * Textures are decoded at construction, so absRenderer must already return an app context.
     * inPremultiplied = false keeps color channels unscaled by alpha, and ARGB_8888 keeps 8 bits
     * per channel.
     */
    internal val arrowBitmap: Texture = Texture(
        BitmapFactory.decodeResource(
            absRenderer.appContext().resources,
            R.drawable.arrow_shape_with_stroke,
            BitmapFactory.Options().apply {
                inPremultiplied = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        )
    )
    internal val arrowShadowBitmap: Texture = Texture(
        BitmapFactory.decodeResource(
            absRenderer.appContext().resources,
            R.drawable.arrow_shadow,
            BitmapFactory.Options().apply {
                inPremultiplied = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        )
    )
    internal val tailBitmap: Texture = Texture(
        BitmapFactory.decodeResource(
            absRenderer.appContext().resources,
            R.drawable.tail_shape_with_stroke,
            BitmapFactory.Options().apply {
                inPremultiplied = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        )
    )
    internal val tailOnlyBitmap: Texture = Texture(
        BitmapFactory.decodeResource(
            absRenderer.appContext().resources,
            R.drawable.tail_shape_only,
            BitmapFactory.Options().apply {
                inPremultiplied = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        )
    )
    internal val tailShadowBitmap: Texture = Texture(
        BitmapFactory.decodeResource(
            absRenderer.appContext().resources,
            R.drawable.tail_shadow,
            BitmapFactory.Options().apply {
                inPremultiplied = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        )
    )

    // Builds, per indoor building, the vertex range of each floor and records the per-vertex floor pairs.
    public fun buildIndoorRangeMap(routes: List<KNRoute>): ConcurrentHashMap<String, LinkedHashMap<String, IntRange>> {
        // Both maps are keyed by building id, then by floor id in link order.
        val rangeMapByBuilding = ConcurrentHashMap<String, LinkedHashMap<String, IntRange>>()
        val pairMapByBuilding = ConcurrentHashMap<String, LinkedHashMap<String, MutableList<Pair<Int, Int>>>>()
        for (route in routes) {
            // Only routes whose source is indoor contribute; other routes are skipped entirely.
            if (route.routeSource == KNRouteSource.KNRouteSource_Indoor) {
                // Insertion order is kept, so the first floor met in link order is the first
                // value; startIndex relies on this when the selected floor is "nothings".
                val floorRanges = LinkedHashMap<String, IntRange>()
                val floorPairs = LinkedHashMap<String, MutableList<Pair<Int, Int>>>()
                val links = route.links
                if (links != null) {
                    for (link in links) {
                        // Links without a floor id add no pairs or range, but can still register
                        // the current route's maps under their building.
                        val floorName = link.floorInfo?.id
                        if (floorName != null) {
                            // Only links that isDrawableLink rejects add pairs, one per vertex
                            // from start to end inclusive. Example: start 10, end 12, level 2 adds
                            // (10,2), (11,2) and (12,2).
                            if (!isDrawableLink(link) && floorPairs.containsKey(floorName)) {
                                if (floorPairs[floorName] != null) {
                                    for (vertex in link.startVertexIndex..link.endVertexIndex) {
                                        floorPairs[floorName]?.add(vertex to link.levelNumber)
                                    }
                                }
                            } else if (!isDrawableLink(link) && !floorPairs.containsKey(floorName)) {
                                floorPairs[floorName] = ArrayList()
                                for (vertex in link.startVertexIndex..link.endVertexIndex) {
                                    floorPairs[floorName]?.add(vertex to link.levelNumber)
                                }
                            }
                            // A floor's range keeps its first start and takes the latest link's
                            // end. Example: links 0..5 then 8..12 on one floor give 0..12, which
                            // also spans vertices 6..7 of any floor between them.
                            if (floorRanges.containsKey(floorName)) {
                                val range = floorRanges[floorName]
                                if (range != null) {
                                    floorRanges[floorName] = IntRange(range.first, link.endVertexIndex)
                                }
                            } else {
                                floorRanges[floorName] = IntRange(link.startVertexIndex, link.endVertexIndex)
                            }
                        }
                        // Every building id seen in a route points at that route's same floor
                        // maps, so later links keep filling the stored maps; a later route with
                        // the same building id replaces them.
                        val building = link.buildingInfo
                        if (building != null) {
                            pairMapByBuilding[building.id] = floorPairs
                            rangeMapByBuilding[building.id] = floorRanges
                        }
                    }
                }
            }
        }
        // Only the pair map is stored on the layer; the range map goes back to the caller.
        indoorPairMap = pairMapByBuilding
        return rangeMapByBuilding
    }

    public fun setup() {
        useNewShader = SystemInfo.apiLevel >= 30
        val converter = KNRouteColorToGLCode
        // subColor receives its own copy of the same values, so each side's color array can be
        // written separately.
        mainColor = converter.glToCode(Color.parseColor("#222222"))
        converter.glToCode(Color.parseColor("#ffffff"))
        subColor = mainColor.copyOf()
        // Main and sub buffers get identical fixed values through absolute puts.
        val main = mainBuffer
        main.put(0, 1.0f)
        main.put(1, 0.0f)
        main.put(2, -1.0f)
        main.put(3, 1.0f)
        main.put(4, -0.4f)
        main.put(5, 0.0f)
        main.put(6, -1.0f)
        main.put(7, -1.0f)
        val sub = subBuffer
        sub.put(0, 1.0f)
        sub.put(1, 0.0f)
        sub.put(2, -1.0f)
        sub.put(3, 1.0f)
        sub.put(4, -0.4f)
        sub.put(5, 0.0f)
        sub.put(6, -1.0f)
        sub.put(7, -1.0f)

        val halfWidth = absRenderer.quadHalfWidth
        val halfHeight = absRenderer.quadHalfHeight
        // Example: halfWidth 10, halfHeight 20 gives atan2 about 0.4636, half about 0.2318, tan
        // about 0.236, so the offset is about 4.72.
        arrowBaseOffset = tan(atan2(halfWidth, halfHeight) / 2) * halfHeight
        // Quad corners as (u, v, x, y) quadruples.
        val mainVerts = mainArrowVerts
        // Texture coordinates stay 0; the corners run (-w,-h), (w,-h), (w,h), (-w,h),
        // counterclockwise with y up.
        mainVerts[0] = 0.0f
        mainVerts[1] = 0.0f
        mainVerts[2] = -halfWidth
        mainVerts[3] = -halfHeight
        mainVerts[4] = 0.0f
        mainVerts[5] = 0.0f
        mainVerts[6] = halfWidth
        mainVerts[7] = -halfHeight
        mainVerts[8] = 0.0f
        mainVerts[9] = 0.0f
        mainVerts[10] = halfWidth
        mainVerts[11] = halfHeight
        mainVerts[12] = 0.0f
        mainVerts[13] = 0.0f
        mainVerts[14] = -halfWidth
        mainVerts[15] = halfHeight

        val subHalfWidth = absRenderer.quadHalfWidth
        val subHalfHeight = absRenderer.quadHalfHeight
        tan(atan2(subHalfWidth, subHalfHeight) / 2)
        val subVerts = subArrowVerts
        subVerts[0] = 0.0f
        subVerts[1] = 0.0f
        subVerts[2] = -subHalfWidth
        subVerts[3] = -subHalfHeight
        subVerts[4] = 0.0f
        subVerts[5] = 0.0f
        subVerts[6] = subHalfWidth
        subVerts[7] = -subHalfHeight
        subVerts[8] = 0.0f
        subVerts[9] = 0.0f
        subVerts[10] = subHalfWidth
        subVerts[11] = subHalfHeight
        subVerts[12] = 0.0f
        subVerts[13] = 0.0f
        subVerts[14] = -subHalfWidth
        subVerts[15] = subHalfHeight

        // The thread must be started before its looper can back a Handler.
        mainThread.start()
        arrowHandler = object : Handler(mainThread.looper) {
            override fun handleMessage(msg: Message) {
                // A freshly made lazy job is not active, so the usual path just starts it. If the
                // handler runs again for a job that is already running, the job is cancelled and
                // start then does nothing.
                if (routeJob?.isActive == true) {
                    routeJob?.cancel()
                }
                try {
                    routeJob?.start()
                } catch (e: Error) {
                    // a failed start is ignored
                }
            }
        }
        subThread.start()
        indexHandler = object : Handler(subThread.looper) {
            override fun handleMessage(msg: Message) {
                // what == 1 updates the sub index; every other value updates the main index.
                if (msg.what == 1) {
                    subIdx = msg.obj as Int
                } else {
                    mainIdx = msg.obj as Int
                }
            }
        }
    }

    public fun resetSubLastIdx() {
        subLastIdx = -1
    }

    public fun clearArrowHandler() {
        arrowHandler = null
    }

    public fun resetMainLastIdx() {
        mainLastIdx = -1
    }

    public fun clearRouteJob() {
        routeJob = null
    }

    public fun clearIndexHandler() {
        indexHandler = null
    }

    /**
     * Blocks the calling thread in runBlocking until the actor made for this call completes the
     * deferred; the channel is closed after the result arrives.
     */
    @Throws(InterruptedException::class)
    public fun fetchRouteVertices(): ArrayList<FloatArray> = runBlocking {
        val channel = createRouteActor<ArrayList<FloatArray>>(absRenderer)
        val deferred = CompletableDeferred<ArrayList<FloatArray>>()
        channel.send(ChannelRequest(36, deferred = deferred))
        val result = deferred.await()
        channel.close()
        result
    }

    /**
     * Same blocking round trip as fetchRouteVertices with a different request code, returning
     * vertex lists keyed by Int.
     */
    @Throws(InterruptedException::class)
    public fun fetchIndexedVertices(): HashMap<Int, ArrayList<FloatArray>> = runBlocking {
        val channel = createRouteActor<HashMap<Int, ArrayList<FloatArray>>>(absRenderer)
        val deferred = CompletableDeferred<HashMap<Int, ArrayList<FloatArray>>>()
        channel.send(ChannelRequest(35, deferred = deferred))
        val result = deferred.await()
        channel.close()
        result
    }

    /**
     * These accessors return the sub field when isSub is true and the main field otherwise.
     */
    public fun vertexCount(isSub: Boolean): Int = if (isSub) subVertexCount else mainVertexCount

    public fun anchor(isSub: Boolean): FloatPoint = if (isSub) subAnchor else mainAnchor

    public fun halfWidth(isSub: Boolean): Float = if (isSub) subHalfWidth else mainHalfWidth

    public fun color(isSub: Boolean): FloatArray = if (isSub) subColor else mainColor

    public fun arrowVertices(isSub: Boolean): FloatArray = if (isSub) subArrowVerts else mainArrowVerts

    public fun labelPos(isSub: Boolean): FloatPoint = if (isSub) subLabelPos else mainLabelPos

    public fun lastIdx(isSub: Boolean): Int = if (isSub) subLastIdx else mainLastIdx

    // Returns alter line, alter stroke, normal line and normal stroke colors.
    public fun routeColors(isSub: Boolean): List<FloatArray> {
        val alterLine = if (theme(isSub) != null) {
            theme(isSub)!!.glColorInfo.alterLine
        } else {
            if (absRenderer.nightMode) colorTheme.colorConfig().alternativeNight else colorTheme.colorConfig().alternativeDay
        }
        val alterStroke = if (theme(isSub) != null) {
            theme(isSub)!!.glColorInfo.alterStroke
        } else {
            if (absRenderer.nightMode) colorTheme.colorConfig().alternativeNightBorder else colorTheme.colorConfig().alternativeDayBorder
        }
        val normalLine = if (theme(isSub) != null) {
            theme(isSub)!!.glColorInfo.normalLine
        } else {
            if (absRenderer.nightMode) colorTheme.driveRouteLineNight else colorTheme.driveRouteLineDay
        }
        val normalStroke = if (theme(isSub) != null) {
            theme(isSub)!!.glColorInfo.normalStroke
        } else {
            if (absRenderer.nightMode) colorTheme.driveRouteLineNightBorder else colorTheme.driveRouteLineDayBorder
        }
        return listOf(alterLine, alterStroke, normalLine, normalStroke)
    }

    public fun labelMap(isSub: Boolean): HashMap<Int, String> = if (isSub) subLabelMap else mainLabelMap

    /** The outdoor (main) and indoor (sub) route themes the map view sets. */
    public var routeTheme: KNMapRouteTheme?
        get() = mainTheme
        set(value) {
            mainTheme = value
        }
    public var indoorRouteTheme: KNMapRouteTheme?
        get() = subTheme
        set(value) {
            subTheme = value
        }

    /** Route display switches the map view sets. */
    public var prepared: Boolean = false
    public var mainEnabled: Boolean = true
    public var isVisibleRoute: Boolean = true
    public var isVisibleRgArrow: Boolean = true
    public var isVisibleFullRoute: Boolean = true

    /** Recolours the outdoor or indoor route buffers for a theme colour type (type + 20: a group). */
    public fun updateRouteColor(isIndoor: Boolean, type: Int) {
        dispatchColorUpdate(absRenderer, type, isIndoor) {}
    }

    public fun updateIndoorColor(isIndoor: Boolean, type: Int) {
        updateRouteColor(isIndoor, type)
    }

    /** GL buffer keys of the main and sub route buffers, by the content hash of the buffer. */
    private val mainVertexKeys = HashMap<Int, String>()
    private val subVertexKeys = HashMap<Int, String>()

    public fun vertexKeyMap(isSub: Boolean): HashMap<Int, String> = if (isSub) subVertexKeys else mainVertexKeys

    /** Set while the route is drawn with per-vertex theme colours. */
    private val themeColor = AtomicBoolean(false)

    public fun themeColorEnabled(): AtomicBoolean = themeColor

    /** Cleared when the renderer is released. */
    private val active = AtomicBoolean(true)

    public fun activeFlag(): AtomicBoolean = active

    /** Ends the arrow and index threads and drops the route state (renderer release). */
    public fun shutdown() {
        clearAll()
        clearRouteJob()
        clearArrowHandler()
        clearIndexHandler()
        mainThread.quitSafely()
        subThread.quitSafely()
    }

    /**
     * Returns 0 when the side's index is fixed. Otherwise the sub side returns subIdx clamped at 0
     * (subIdx -3 gives 0), and the main side returns mainIdx unclamped.
     */
    public fun startIndex(isSub: Boolean): Int {
        var index = 0
        if (isSub) {
            if (!subIdxFixed) {
                val renderer = absRenderer
                val key = renderer.getResourceString(renderer.getCurrentIndex())
                if (key != null) {
                    val floors = indoorRangeMap[key]
                    if (floors != null) {
                        val range = if (absRenderer.selectedFloor == "nothings") {
                            floors.values.firstOrNull()
                        } else {
                            floors[absRenderer.selectedFloor]
                        }
                        range?.first
                    }
                }
                index = max(0, subIdx)
            }
        } else if (!mainIdxFixed) {
            index = mainIdx
        }
        return index
    }

    /**
     * The sub side uses subTheme when set and otherwise mainTheme; the main side never uses
     * subTheme.
     */
    public fun theme(isSub: Boolean): KNMapRouteTheme? {
        if (isSub) {
            val theme = subTheme
            if (theme != null) {
                return theme
            }
        }
        return mainTheme
    }

    // Writes the first segment's quad, then for each further point the join at the previous point before the segment quad.
    public fun buildVerticesJoinFirst(points: ArrayList<FloatPoint>, isSub: Boolean) {
        // Grows the side's array to the float count when it is missing or too small; it never
        // shrinks.
        if (isSub) {
            val current = subVertices
            if (current == null) {
                subVertices = FloatArray(subVertexCount)
            } else if (subVertexCount > current.size) {
                subVertices = FloatArray(subVertexCount)
            }
        } else {
            val current = mainVertices
            if (current == null) {
                mainVertices = FloatArray(mainVertexCount)
            } else if (mainVertexCount > current.size) {
                mainVertices = FloatArray(mainVertexCount)
            }
        }
        // Needs at least two points, or points[1] throws. Equal first and second points make
        // length 0 and the normal NaN.
        val first = points[0]
        val second = points[1]
        val dx = second.x - first.x
        val dy = second.y - first.y
        val length = sqrt(dy * dy + dx * dx)
        val nx = dx / length
        val ny = dy / length
        // Each vertex is four floats: position x, y and a unit offset direction. (-ny, nx) is the
        // left normal. Example: first (0,0), second (3,4) gives length 5, direction (0.6, 0.8) and
        // left normal (-0.8, 0.6).
        val out = (if (!isSub) mainVertices else subVertices)!!
        // First quad as two triangles: (second, left), (first, left), (first, right), then
        // (second, left), (first, right), (second, right).
        out[0] = second.x
        out[1] = second.y
        out[2] = -ny
        out[3] = nx
        out[4] = first.x
        out[5] = first.y
        out[6] = -ny
        out[7] = nx
        out[8] = first.x
        out[9] = first.y
        out[10] = ny
        out[11] = -nx
        out[12] = second.x
        out[13] = second.y
        out[14] = -ny
        out[15] = nx
        out[16] = first.x
        out[17] = first.y
        out[18] = ny
        out[19] = -nx
        out[20] = second.x
        out[21] = second.y
        out[22] = ny
        out[23] = -nx
        val size = points.size
        var offset = 24
        var i = 2
        while (i < size) {
            val beforePrev = points[i - 2]
            val prev = points[i - 1]
            val cur = points[i]
            val segX = cur.x - prev.x
            val segY = cur.y - prev.y
            val segLength = sqrt(segY * segY + segX * segX)
            val dirX = segX / segLength
            val dirY = segY / segLength
            val prevSegX = prev.x - beforePrev.x
            val prevSegY = prev.y - beforePrev.y
            val prevSegLength = sqrt(prevSegY * prevSegY + prevSegX * prevSegX)
            val prevDirX = prevSegX / prevSegLength
            val prevDirY = prevSegY / prevSegLength
            var bisectX: Float
            var bisectY: Float
            // The expression is minus twice the signed area of beforePrev, prev, cur. A value of 0
            // or less means a left turn with y up (or a straight line), and the bisector goes to
            // the right, on the outside of the turn. Example: (0,0), (1,0), (1,1) gives -1, with
            // dir (0,1), prevDir (1,0) and bisector (1,-1).
            if ((beforePrev.y - cur.y) * prev.x + ((prev.y - beforePrev.y) * cur.x + (cur.y - prev.y) * beforePrev.x) <= 0.0f) {
                bisectX = dirY + prevDirY
                bisectY = -dirX - prevDirX
            } else {
                bisectX = -dirY - prevDirY
                bisectY = dirX + prevDirX
            }
            // A near-zero sum means the path doubles back. Example: (0,0), (1,0), (0,0) gives
            // directions (-1,0) and (1,0), so the join points along prevDir (1,0) instead of
            // normalizing a zero vector.
            if (bisectX.toDouble() in -0.001..0.001 && bisectY.toDouble() in -0.001..0.001) {
                bisectX = prevDirX
                bisectY = prevDirY
            }
            val bisectLength = sqrt(bisectY * bisectY + bisectX * bisectX)
            val joinX = bisectX / bisectLength
            val joinY = bisectY / bisectLength
            // Join first: two triangles fan from prev, covering both normals of the previous
            // segment, then both normals of the next, each closed by the join vector.
            out[offset++] = prev.x
            out[offset++] = prev.y
            out[offset++] = -prevDirY
            out[offset++] = prevDirX
            out[offset++] = prev.x
            out[offset++] = prev.y
            out[offset++] = prevDirY
            out[offset++] = -prevDirX
            out[offset++] = prev.x
            out[offset++] = prev.y
            out[offset++] = joinX
            out[offset++] = joinY
            out[offset++] = prev.x
            out[offset++] = prev.y
            out[offset++] = dirY
            out[offset++] = -dirX
            out[offset++] = prev.x
            out[offset++] = prev.y
            out[offset++] = -dirY
            out[offset++] = dirX
            out[offset++] = prev.x
            out[offset++] = prev.y
            out[offset++] = joinX
            out[offset++] = joinY
            // Then the segment prev to cur as two triangles, the same pattern as the first quad;
            // 48 floats per point in total.
            out[offset++] = cur.x
            out[offset++] = cur.y
            out[offset++] = -dirY
            out[offset++] = dirX
            out[offset++] = prev.x
            out[offset++] = prev.y
            out[offset++] = -dirY
            out[offset++] = dirX
            out[offset++] = prev.x
            out[offset++] = prev.y
            out[offset++] = dirY
            out[offset++] = -dirX
            out[offset++] = cur.x
            out[offset++] = cur.y
            out[offset++] = -dirY
            out[offset++] = dirX
            out[offset++] = prev.x
            out[offset++] = prev.y
            out[offset++] = dirY
            out[offset++] = -dirX
            out[offset++] = cur.x
            out[offset++] = cur.y
            out[offset++] = dirY
            out[offset++] = -dirX
            i++
        }
    }

    public fun vertices(isSub: Boolean): FloatArray? = if (isSub) subVertices else mainVertices

    public fun updateArrow(
        isSub: Boolean,
        routeArrayCloned: List<KNRoute>,
        routeVerticesCloned: List<FloatArray>,
        routeBorderColorCloned: HashMap<Int, ArrayList<FloatArray>> = HashMap(),
        routeIndoorColorCloned: ArrayList<FloatArray> = ArrayList()
    ) {
        val renderer = absRenderer
        val hasColors = if (isSub) {
            routeIndoorColorCloned.isNotEmpty()
        } else {
            routeBorderColorCloned.isNotEmpty() && routeBorderColorCloned.values.isNotEmpty()
        }
        // Nothing is built without routes, vertices and colors for the side: the main side needs
        // border colors and the sub side needs indoor colors.
        if (routeArrayCloned.isEmpty() || routeVerticesCloned.isEmpty() || !hasColors) {
            return
        }
        // maxScale is 2000 when level data is present but not loaded, or when it is absent or has
        // no levels; otherwise it is the first level's maxScale.
        val maxScale = if (MapSession.levelData?.isLoaded() == false) {
            2000.0f
        } else {
            MapSession.levelData?.levels?.firstOrNull()?.maxScale ?: 2000.0f
        }
        // Clamps the camera scale to maxScale unless the scale limit is disabled or over-zoom is
        // allowed. Example: camera 2500 with max 2000 uses 2000.
        val targetScale = if (!renderer.zoomUnbounded.get() && renderer.cameraState.zoom > maxScale) {
            maxScale
        } else {
            renderer.cameraState.zoom
        }
        val scaleText = decimalFormat.let {
            it.roundingMode = RoundingMode.DOWN
            it.format(targetScale)
        }
        // Only the first route's polyline and guidance are used.
        val route = routeArrayCloned[0]
        val points = route.routeGeometry?.polyline?.points
        currentLocation = if (isSub) subLocation else mainLocation
        val startIdx = startIndex(isSub)
        // linkIdx is the start vertex of the link whose guidance covers the current distance, or
        // -1 without a location or a match.
        val linkIdx = if (currentLocation != null) {
            route.findGuidanceAtDistance(currentLocation!!.distFromS)?.link?.startVertexIndex ?: -1
        } else {
            -1
        }
        // Stops when the current link lies before the start index. Example: startIdx 0 with no
        // location gives -1 < 0, so nothing is built.
        if (linkIdx < startIdx) {
            return
        }
        val forceUpdate = (if (isSub) subChanged else mainChanged) || loadFlagSnapshot
        val lastIdx = lastIdx(isSub)
        val busy = if (isSub) subBusy else mainBusy
        val pending = if (isSub) subPending else mainPending
        // Skips work when there is no polyline, or when scale text and link match the last call,
        // nothing forces an update and the side is not busy.
        if (points == null || (lastDistText == scaleText && linkIdx == lastIdx && !forceUpdate && !busy.get())) {
            return
        }
        // && binds tighter than ||, so a busy flag alone lets the update through; otherwise a
        // false pending flag ends it.
        if (linkIdx != lastIdx && pending.get() || busy.get()) {
            pending.set(true)
            busy.set(true)
        } else if (!pending.get()) {
            return
        }
        // Example: startIdx 4 and linkIdx 7 store 7 as the side's last index.
        if (isSub) {
            subLastIdx = if (startIdx - linkIdx <= 1) linkIdx else startIdx
        } else {
            mainLastIdx = if (startIdx - linkIdx <= 1) linkIdx else startIdx
        }
        val newIdx = lastIdx(isSub)
        // startIndex is read again because indexHandler can change mainIdx or subIdx on its own
        // thread between the two reads.
        if (newIdx < startIndex(isSub)) {
            return
        }
        if (mainChanged) {
            mainChanged = false
        }
        // Stored so the next call can tell whether the scale text changed.
        lastDistText = scaleText
        if (newIdx >= 0 && !arrowShown) {
            arrowShown = true
        }
        if ((if (isSub) subIndex else mainIndex) == newIdx && forceUpdate) {
            mainIndex = -1
        }
        // Sub arrows use the indoor colors; main arrows use border entry 0, or an empty list when
        // key 0 is absent.
        val colors = if (isSub) {
            routeIndoorColorCloned
        } else if (routeBorderColorCloned.containsKey(0)) {
            routeBorderColorCloned[0] ?: ArrayList()
        } else {
            ArrayList()
        }
        // Lazy start means the coroutine runs only when arrowHandler starts it, so only the latest
        // job, which replaced routeJob, gets started.
        routeJob = CoroutineScope(AppDispatchers.getDispatcher()).async(start = CoroutineStart.LAZY) {
            buildArrow(this@RouteArrowLayer, maxScale, isSub, colors, points, scaleText)
        }
        // Removing queued messages merges a burst of calls into one start. Because mainChanged was
        // already cleared above, the delay is 5 ms while fastUpdate is set and 20 ms otherwise.
        arrowHandler?.removeMessages(0)
        arrowHandler?.sendEmptyMessageDelayed(0, if (!absRenderer.fastUpdate.get() && !mainChanged) 20L else 5L)
    }

    // Writes the first segment's quad, then for each further point the segment quad before the join at the previous point.
    public fun buildVerticesSegmentFirst(points: ArrayList<FloatPoint>, isSub: Boolean) {
        // Same sizing rule as buildVerticesJoinFirst; both methods need the same float count.
        if (isSub) {
            val current = subVertices
            if (current == null) {
                subVertices = FloatArray(subVertexCount)
            } else if (subVertexCount > current.size) {
                subVertices = FloatArray(subVertexCount)
            }
        } else {
            val current = mainVertices
            if (current == null) {
                mainVertices = FloatArray(mainVertexCount)
            } else if (mainVertexCount > current.size) {
                mainVertices = FloatArray(mainVertexCount)
            }
        }
        // Needs at least two points; equal points give NaN normals, as in buildVerticesJoinFirst.
        val first = points[0]
        val second = points[1]
        val dx = second.x - first.x
        val dy = second.y - first.y
        val length = sqrt(dy * dy + dx * dx)
        val nx = dx / length
        val ny = dy / length
        val out = if (!isSub) mainVertices else subVertices
        if (out != null) {
            // Same two triangles as buildVerticesJoinFirst's first quad, listed in the other
            // order.
            out[0] = second.x
            out[1] = second.y
            out[2] = -ny
            out[3] = nx
            out[4] = first.x
            out[5] = first.y
            out[6] = ny
            out[7] = -nx
            out[8] = second.x
            out[9] = second.y
            out[10] = ny
            out[11] = -nx
            out[12] = second.x
            out[13] = second.y
            out[14] = -ny
            out[15] = nx
            out[16] = first.x
            out[17] = first.y
            out[18] = -ny
            out[19] = nx
            out[20] = first.x
            out[21] = first.y
            out[22] = ny
            out[23] = -nx
            val size = points.size
            var offset = 24
            var i = 2
            // Produces the same triangles per point as buildVerticesJoinFirst, but writes the
            // segment quad from prev to cur before the two join triangles at prev.
            while (i < size) {
                val beforePrev = points[i - 2]
                val prev = points[i - 1]
                val cur = points[i]
                val segX = cur.x - prev.x
                val segY = cur.y - prev.y
                val segLength = sqrt(segY * segY + segX * segX)
                val dirX = segX / segLength
                val dirY = segY / segLength
                val prevSegX = prev.x - beforePrev.x
                val prevSegY = prev.y - beforePrev.y
                val prevSegLength = sqrt(prevSegY * prevSegY + prevSegX * prevSegX)
                val prevDirX = prevSegX / prevSegLength
                val prevDirY = prevSegY / prevSegLength
                var bisectX: Float
                var bisectY: Float
                // Same turn test and bisector choice as buildVerticesJoinFirst; the bisector
                // points to the outside of the turn.
                if ((beforePrev.y - cur.y) * prev.x + ((prev.y - beforePrev.y) * cur.x + (cur.y - prev.y) * beforePrev.x) <= 0.0f) {
                    bisectX = dirY + prevDirY
                    bisectY = -dirX - prevDirX
                } else {
                    bisectX = -dirY - prevDirY
                    bisectY = dirX + prevDirX
                }
                // A U-turn leaves the bisector near zero, so it falls back to the previous
                // segment's direction.
                if (bisectX.toDouble() in -0.001..0.001 && bisectY.toDouble() in -0.001..0.001) {
                    bisectX = prevDirX
                    bisectY = prevDirY
                }
                val bisectLength = sqrt(bisectY * bisectY + bisectX * bisectX)
                val joinX = bisectX / bisectLength
                val joinY = bisectY / bisectLength
                // Segment triangles: (cur, right), (prev, left), (cur, left), then (cur, right),
                // (prev, right), (prev, left), where right is (-dirY, dirX).
                out[offset++] = cur.x
                out[offset++] = cur.y
                out[offset++] = -dirY
                out[offset++] = dirX
                out[offset++] = prev.x
                out[offset++] = prev.y
                out[offset++] = dirY
                out[offset++] = -dirX
                out[offset++] = cur.x
                out[offset++] = cur.y
                out[offset++] = dirY
                out[offset++] = -dirX
                out[offset++] = cur.x
                out[offset++] = cur.y
                out[offset++] = -dirY
                out[offset++] = dirX
                out[offset++] = prev.x
                out[offset++] = prev.y
                out[offset++] = -dirY
                out[offset++] = dirX
                out[offset++] = prev.x
                out[offset++] = prev.y
                out[offset++] = dirY
                out[offset++] = -dirX
                // Join triangles fan from prev: the next segment's normals with the join vector,
                // then the previous segment's normals with the join vector.
                out[offset++] = prev.x
                out[offset++] = prev.y
                out[offset++] = dirY
                out[offset++] = -dirX
                out[offset++] = prev.x
                out[offset++] = prev.y
                out[offset++] = -dirY
                out[offset++] = dirX
                out[offset++] = prev.x
                out[offset++] = prev.y
                out[offset++] = joinX
                out[offset++] = joinY
                out[offset++] = prev.x
                out[offset++] = prev.y
                out[offset++] = -prevDirY
                out[offset++] = prevDirX
                out[offset++] = prev.x
                out[offset++] = prev.y
                out[offset++] = prevDirY
                out[offset++] = -prevDirX
                out[offset++] = prev.x
                out[offset++] = prev.y
                out[offset++] = joinX
                out[offset++] = joinY
                i++
            }
        }
    }

    /**
     * Empties route lists and geometry caches only. Vertex arrays, last indexes, flags, themes,
     * label maps and both threads are left as they are; resetMainLastIdx and resetSubLastIdx make
     * the next updateArrow treat the link as changed.
     */
    public fun clearAll() {
        routeList.clear()
        vertexList.clear()
        borderVertexMap.clear()
        indexedVertices.clear()
        routeListCopy.clear()
        indoorRangeMap.clear()
        indoorPairMap.clear()
        indoorPairCache.clear()
        idxCache.clear()
        rangeCache.clear()
        rangeByIdx.clear()
        floatArrayMap.clear()
        cachedVertexLists.clear()
        cachedRouteVertices.clear()
        mainIndoorMap.clear()
        mainIndoorNested.clear()
        subIndoorNested.clear()
        pointCache.clear()
        circleList.clear()
        segmentMap.clear()
        cachedLines.clear()
        cachedArrows.clear()
    }
}

/**
 * Builds one side's turn arrow for updateArrow's job: the route points around the side's last
 * arrow index (the start of the link of the next guidance), reaching ARROW_REACH times the camera
 * scale (capped at maxScale) back and ahead along the route, as the quad strip
 * buildVerticesJoinFirst writes. The head position is the last point, the arrow colour the side's
 * first route colour. The side is marked not busy and a frame is requested.
 */
internal fun buildArrow(layer: RouteArrowLayer, maxScale: Float, isSub: Boolean, colors: ArrayList<FloatArray>, points: List<IntPoint>, scaleText: String) {
    val index = layer.lastIdx(isSub)
    if (index < 0 || index >= points.size) return
    val reach = (scaleText.toFloatOrNull() ?: maxScale).coerceAtMost(maxScale) * ARROW_REACH
    val arrow = ArrayList<FloatPoint>()
    arrow.add(FloatPoint(points[index].x.toFloat(), points[index].y.toFloat()))
    for (step in intArrayOf(-1, 1)) {
        var left = reach
        var i = index
        while (left > 0f && i + step in points.indices) {
            val from = points[i]
            val to = points[i + step]
            val dx = (to.x - from.x).toFloat()
            val dy = (to.y - from.y).toFloat()
            val length = sqrt(dx * dx + dy * dy)
            val t = if (length > left) left / length else 1f
            val point = FloatPoint(from.x + dx * t, from.y + dy * t)
            if (step < 0) arrow.add(0, point) else arrow.add(point)
            left -= length
            i += step
        }
    }
    if (arrow.size < 2) return
    val count = 24 + 48 * (arrow.size - 2)
    if (isSub) layer.subVertexCount = count else layer.mainVertexCount = count
    layer.buildVerticesJoinFirst(arrow, isSub)
    val head = if (isSub) layer.subLabelPos else layer.mainLabelPos
    head.x = arrow.last().x
    head.y = arrow.last().y
    colors.firstOrNull()?.let { it.copyInto(layer.color(isSub), 0, 0, minOf(it.size, layer.color(isSub).size)) }
    (if (isSub) layer.subBusy else layer.mainBusy).set(false)
    layer.absRenderer.requestRedraw()
}

/** Arrow reach back and ahead of the turn, in map units per unit of camera scale. */
private const val ARROW_REACH = 0.05f
