/*
 * The renderer-side object of a marker or of the user location: an icon drawn as a quad (a
 * triangle fan of four vertices, two floats each) around its anchor, at a map position. A
 * COORDINATE_OVER_TYPE object is drawn in screen pixels at its converted screen point; a
 * LAND_OVER_TYPE one lies on the map, its pixels times the map scale. A swap image waits in
 * swapIcon until the renderer has its texture, then updateImage makes it the icon. vertexKey
 * changes whenever vertexBuffer is rebuilt, so the renderer uploads it again. The bubble (callout)
 * is a second object drawn above the icon.
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal

import android.graphics.Bitmap
import android.graphics.RectF
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.maprender.MapRenderer

class KNMapCustomObject(
    var position: FloatPoint,
    val anchor: FloatPoint,
    var priority: Int,
    icon: Bitmap?,
) {
    enum class ObjectType { COORDINATE_OVER_TYPE, LAND_OVER_TYPE }

    var id: Int = System.identityHashCode(this)
    var objectType: ObjectType = ObjectType.COORDINATE_OVER_TYPE

    /** The screen point of position, and the renderer's tile count when it was computed (-1: never). */
    val convertedPoint = FloatPoint()
    var updateConvPosPvm: Int = -1

    var angle: Float = 0f
    var objectScale: Float = 1f
    var isVisible: Boolean = true
    var isImmutable: Boolean = false
    var minScale: Float = 0f
    var maxScale: Float = Float.MAX_VALUE
    private var pixelOffset = IntPoint(0, 0)
    private var dipUtils: DipConverter? = null

    var icon: Bitmap? = icon
        private set
    var imageId: Int = imageIdOf(icon)
        private set
    var swapIcon: Bitmap? = null
        private set
    var swapIconId: Int = -1
        private set

    var bubbleObject: KNMapCustomObject? = null
        private set

    /** The map scale the quad was last built for (1 for screen-drawn objects). */
    private var drawScale = 1f
    var vertexBuffer = FloatArray(8)
        private set
    var vertexKey = 0
        private set

    /** Width and height of the quad as last built. */
    val imageInfoSize: Pair<Float, Float>
        get() = Pair(vertexBuffer[4] - vertexBuffer[0], vertexBuffer[5] - vertexBuffer[1])

    init {
        updateVtxBuffer()
    }

    @JvmName("applyUpdateConvPosPvm")
    fun setUpdateConvPosPvm(value: Int) {
        updateConvPosPvm = value
    }

    @JvmName("applyAngle")
    fun setAngle(value: Float) {
        angle = value
    }

    @JvmName("applyObjectScale")
    fun setObjectScale(value: Float) {
        objectScale = value
        updateVtxBuffer()
    }

    fun setPosition(x: Float, y: Float) {
        position = FloatPoint(x, y)
        bubbleObject?.setPosition(x, y)
    }

    @JvmName("applyPriority")
    fun setPriority(value: Int) {
        priority = value
    }

    @JvmName("applyVisible")
    fun setVisible(value: Boolean) {
        isVisible = value
    }

    @JvmName("applyImmutable")
    fun setImmutable(value: Boolean) {
        isImmutable = value
    }

    fun setVisibleScaleRange(min: Float, max: Float) {
        minScale = min
        maxScale = max
    }

    fun setDipUtils(dipUtils: DipConverter) {
        this.dipUtils = dipUtils
    }

    fun getPixelOffset(): IntPoint = pixelOffset

    fun setPixelOffset(offset: IntPoint) {
        pixelOffset = offset
        updateVtxBuffer()
    }

    /** The new image is drawn once the renderer holds its texture (updateImage). */
    fun setSwapImage(bitmap: Bitmap?) {
        swapIcon = bitmap
        swapIconId = if (bitmap == null) -1 else imageIdOf(bitmap)
    }

    fun updateImage() {
        if (swapIconId == -1) return
        icon = swapIcon
        imageId = swapIconId
        swapIcon = null
        swapIconId = -1
        updateVtxBuffer()
    }

    /** The callout bitmap becomes (or replaces the image of) the bubble, anchored on the icon's top. */
    fun setBubble(bitmap: Bitmap) {
        val bubble = bubbleObject ?: KNMapCustomObject(position, FloatPoint(0.5f, 1f), priority, bitmap).also {
            it.objectType = objectType
            bubbleObject = it
        }
        bubble.setSwapImage(bitmap)
        bubble.updateImage()
        bubble.pixelOffset = IntPoint(pixelOffset.x, pixelOffset.y - (anchor.y * (icon?.height ?: 0)).toInt())
        bubble.updateVtxBuffer()
    }

    /** The markers' name for bubbleObject; its JVM name differs from the property's getter. */
    @JvmName("bubbleObjectOf")
    fun getBubbleObject(): KNMapCustomObject? = bubbleObject

    /** [scale] is the map scale for a LAND_OVER_TYPE object; a screen-drawn one stays in pixels ([fixed] keeps it so too). */
    fun setScreenToScale(fixed: Boolean, scale: Float, density: Float) {
        drawScale = if (objectType == ObjectType.LAND_OVER_TYPE && !fixed) scale else 1f
    }

    fun updateVtxBuffer() {
        val box = pixelBox(objectScale * drawScale)
        vertexBuffer = floatArrayOf(box.left, box.top, box.right, box.top, box.right, box.bottom, box.left, box.bottom)
        vertexKey++
    }

    fun setVertexBuffer() = updateVtxBuffer()

    /** The icon's box in pixels around the anchor point, offset by pixelOffset, at [scale]. */
    private fun pixelBox(scale: Float): RectF {
        val w = (icon?.width ?: 0) * scale
        val h = (icon?.height ?: 0) * scale
        val left = -anchor.x * w + pixelOffset.x * scale
        val top = -anchor.y * h + pixelOffset.y * scale
        return RectF(left, top, left + w, top + h)
    }

    /** The box on screen relative to the object's point; [scale] > 0 scales it further. */
    fun getScreenMBR(scale: Float, screenSize: RectF): MBR? {
        if (icon == null) return null
        val box = pixelBox(objectScale * (if (scale > 0f) scale else 1f))
        return MBR(IntPoint(box.left.toInt(), box.top.toInt()), IntPoint(box.right.toInt(), box.bottom.toInt()))
    }

    /** The box on the map: the pixel box at the map's [scale] (map units a pixel) around position. */
    fun getMBR(scale: Float, screenSize: RectF): MBR? {
        if (icon == null) return null
        val box = pixelBox(objectScale * scale)
        return MBR(IntPoint((position.x + box.left).toInt(), (position.y + box.top).toInt()),
            IntPoint((position.x + box.right).toInt(), (position.y + box.bottom).toInt()))
    }

    fun getMBR(renderer: MapRenderer): MBR? = getMBR(renderer.mapScale, RectF())

    private companion object {
        fun imageIdOf(bitmap: Bitmap?): Int = if (bitmap == null) -1 else System.identityHashCode(bitmap)
    }
}
