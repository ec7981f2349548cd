package com.brisavik.knsdk.map.knmaprenderer.objects

import android.graphics.Bitmap
import android.graphics.Canvas
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.gesture.RenderListener

/**
 * A bitmap drawn over the map as a screen-fixed quad (the debug log, car-screen overlays). Callers
 * paint on canvas; the renderer uploads makeInfo as the texture imageId and draws it centred on
 * position. updateImage queues a replacement (swapImage under swapImageId) that the renderer takes
 * over through setSwapImageReset once its texture is ready.
 */
class KNCarCanvas(val width: Int, val height: Int, hasAlpha: Boolean) {
    val makeInfo: Bitmap? =
        Bitmap.createBitmap(width, height, if (hasAlpha) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
    val canvas: Canvas? = makeInfo?.let { Canvas(it) }

    var imageId = 0
        private set
    private var vertexId = 0
    var swapImageId = -1
        private set
    var swapImage: Bitmap? = null
        private set
    private var shown = true
    val visible: Boolean
        get() = shown

    val position = FloatPoint(0f, 0f)
    /** The quad around position, two floats per corner, drawn as a triangle fan. */
    var vertexBuffer = FloatArray(8)
        private set

    fun setVisible(visible: Boolean) {
        shown = visible
    }

    fun setId(imageId: Int, vertexId: Int) {
        this.imageId = imageId
        this.vertexId = vertexId
    }

    /** Empty until setId gives the quad an id; the renderer draws no quad without one. */
    fun vertexKey(): String = if (vertexId == 0) "" else vertexId.toString()

    fun setDrawPosition(x: Float, y: Float) {
        position.x = x
        position.y = y
        val halfW = width / 2f
        val halfH = height / 2f
        vertexBuffer = floatArrayOf(-halfW, -halfH, halfW, -halfH, halfW, halfH, -halfW, halfH)
    }

    /** Asks the map for a redraw when a new image is set (the renderer's, given when the canvas is added). */
    var renderUpdateCommand: RenderListener? = null

    fun updateImage(image: Bitmap, id: Int) {
        swapImage = image
        swapImageId = id
        renderUpdateCommand?.onUpdateRenderer(120)
    }

    fun setSwapImageReset() {
        imageId = swapImageId
        swapImageId = -1
        swapImage = null
    }
}
