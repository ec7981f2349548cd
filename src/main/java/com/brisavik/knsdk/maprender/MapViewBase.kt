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
import java.util.concurrent.atomic.AtomicBoolean

abstract class MapViewBase(context: Context, val density: Float, val dipConverter: DipConverter) {

    // ---- projection ----
    var fieldOfView: Float = 50.0f
    var farPlane: Float = 0f
    var aspectRatio: Float = 1.0f
    var fovScale: Float = 1.0f
    var depthOffset: Float = 0f
    var depthBias: Float = 0f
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
}
