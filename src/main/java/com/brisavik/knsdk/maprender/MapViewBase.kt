/*
 * Base of the map renderers: the display they draw for (its density and dip converter), the
 * projection parameters and view corners the camera maths fills, the GL locations of the shader
 * program, and the upload counters of the frame. Names that MapRenderer already reads through a
 * getter (getTileOffsetX, getMapScale, getScreenBounds, ...) are not declared here again.
 */
package com.brisavik.knsdk.maprender

import android.content.Context
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.common.util.FloatPoint
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.SystemClock
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

abstract class MapViewBase(context: Context, val density: Float, val dipConverter: DipConverter) {

    // ---- projection ----
    var fieldOfView: Float = 50.0f
    /** Far enough for the whole map (KATEC spans about a million units) seen from the widest zoom. */
    var farPlane: Float = 1.0E7f
    var aspectRatio: Float = 1.0f
    var fovScale: Float = 1.0f
    /** Clip depth of the near plane's negation: the unprojection rays run from z = -1 to z = 1. */
    var depthOffset: Float = 1f
    var depthBias: Float = 1f
    var horizonOffset: Float = 0f

    /** Half size of the view at the camera distance, and at the near plane. */
    val viewExtent: FloatPoint = FloatPoint()
    val nearExtent: FloatPoint = FloatPoint()

    /** View corners on the map: top-left, top-right, bottom-right, bottom-left. */
    val viewCorners: Array<FloatPoint> = Array(4) { FloatPoint() }
    val horizonCorners: Array<FloatPoint> = Array(4) { FloatPoint() }
    val extendedCorners: Array<FloatPoint> = Array(4) { FloatPoint() }
    val horizonPoints: Array<FloatPoint> = Array(2) { FloatPoint() }
    @JvmField
    val screenBounds: ScreenBounds = ScreenBounds()

    // ---- scales ----
    var baseScale: Float = 1.0f
    var meterScale: Float = 1.0f
    var lineWidthScale: Float = 1.0f
    var splitScaleBase: Float = 0f

    /** GL line width range of the device (glGetFloatv ALIASED_LINE_WIDTH_RANGE). */
    var minLineWidth: Float = 1.0f
    var maxLineWidth: Float = 1.0f

    // ---- shader program and its locations ----
    var routeShader: Int = 0
    var positionAttribLocation: Int = 0
    var positionUniform: Int = 0
    var matrixUniform: Int = 0
    var viewWidthAttribLocation: Int = 0
    var viewHeightAttribLocation: Int = 0
    var routeColorUniform: Int = 0
    var buildingScale: Int = 0
    var buildingScaleUniform: Int = 0

    // ---- frame state ----
    var moveFinishFrameCount: Int = 0
    var isTracking: Boolean = false
    val isMoving: AtomicBoolean = AtomicBoolean(false)
    val pendingTouch: AtomicBoolean = AtomicBoolean(false)
    var lastPartitionTime: Long = 0L

    /** Mesh uploads of the frame: whether each counter moved, and the milliseconds it took. */
    var mainDirty: Boolean = false
    var subDirty: Boolean = false
    var otherDirty: Boolean = false
    var mainUploadTime: Long = 0L
    var subUploadTime: Long = 0L
    var otherUploadTime: Long = 0L

    // ---- view state the renderer reads ----
    /** The application context of the view. */
    private val appContext: Context = context.applicationContext

    fun appContext(): Context = appContext

    /** Map area of the last camera reset. */
    val mapBounds: MBR = MBR(IntPoint(0, 0), IntPoint(0, 0))
    var zoomValue: Float = 1.0f
    var projectionScale: Float = 1.0f
    val layoutReady: AtomicBoolean = AtomicBoolean(false)
    val isSuspended: AtomicBoolean = AtomicBoolean(false)

    /** Boot-relative start of the view, subtracted from wall time to date its frames. */
    fun getStartTime(): Long = SystemClock.elapsedRealtime()

    // ---- monitor and event threads ----
    private var monitorThread: HandlerThread? = null
    private var monitorHandler: Handler? = null
    private var eventThread: HandlerThread? = null
    private var eventHandler: Handler? = null
    private val renderQueue = ConcurrentLinkedQueue<Runnable>()
    private val eventQueue = ConcurrentLinkedQueue<Runnable>()
    private val pendingMessages = ArrayList<Message>()

    /** Thread the frame timing reports run on; created on first use, started by the renderer. */
    fun monitorThread(): HandlerThread? {
        if (monitorThread == null) monitorThread = HandlerThread("render_monitor_" + hashCode())
        return monitorThread
    }

    fun setMonitorHandler(handler: Handler?) {
        monitorHandler = handler
    }

    /** The monitor thread's handler (messages 1: frame interval, 3: mesh upload time). */
    fun handler(): Handler? = monitorHandler

    fun eventThread(): HandlerThread? = eventThread

    fun eventHandler(): Handler? = eventHandler

    fun renderQueue(): ConcurrentLinkedQueue<Runnable> = renderQueue

    fun eventQueue(): ConcurrentLinkedQueue<Runnable> = eventQueue

    fun pendingMessages(): ArrayList<Message> = pendingMessages
}
