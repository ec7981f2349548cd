/*
 * Wraps a single map marker and keeps a renderer-side KNMapCustomObject (markerObject) in step
 * with it. Each property setter stores its value, pushes it into markerObject and asks
 * renderUpdateCommand for a redraw, so changes made after the marker is attached show up without
 * extra calls. Callout bubbles are described by KNMapCalloutBubbleUpdate objects made through its
 * Builder. Assigning one merges its flagged fields into the current bubble, draws the text onto a
 * nine-patch bitmap and hands that bitmap to markerObject. Bounding-box helpers combine the marker
 * and bubble boxes, and animate runs a coroutine that moves the coordinate over time.
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.NinePatchDrawable
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.R
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.actor.PointPropertiesListener
import com.brisavik.knsdk.animation.MarkerMoveAnimation
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.maprender.MapOverlayApi
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.knmaprenderer.renderer.idl.KNMarkerActionObserver
import com.brisavik.knsdk.map.uicustomsupport.idl.KNMapMarkerSeal
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class KNMapMarker() : KNMapMarkerSeal {
    /**
     * The primary constructor runs every property initializer first, so markerObject already
     * exists here and the coordinate setter moves it to the given point.
     */
    constructor(coordinate: FloatPoint) : this() {
        this.coordinate = coordinate
    }

    /**
     * Holds bubble text and styling plus a per-field flag array. Only the Builder can create one,
     * and when it is merged into an existing bubble only the fields whose setter was called are
     * copied.
     */
    class KNMapCalloutBubbleUpdate private constructor() {
        internal var title: String? = null
            private set
        internal var subTitle: String? = null
            private set
        /**
         * Both SDK fonts are loaded from resources when the instance is created, so KNSDK must
         * already hold an application context.
         */
        private val regularFont: Typeface = KNSDK.appContext.resources.getFont(R.font.pretendard_medium)
        private val semiboldFont: Typeface = KNSDK.appContext.resources.getFont(R.font.pretendard_semibold)
        /**
         * Flags are indexed 0 title, 1 subTitle, 2 titleFont, 3 titleTextSize, 4 subTitleTextSize,
         * 5 titleFontColor, 6 subTitleFontColor and 7 subTitleFont; each Builder setter raises its
         * own flag.
         */
        internal val updateData: BooleanArray = booleanArrayOf(false, false, false, false, false, false, false, false, false)

        // 기본 Typeface는 SDK 폰트로 대체함.
        internal var titleFont: Typeface = regularFont
            /**
             * Typeface.DEFAULT becomes the medium SDK font and DEFAULT_BOLD becomes the semibold
             * one; any other typeface is kept as given.
             */
            private set(value) {
                field = when (value) {
                    Typeface.DEFAULT -> regularFont
                    Typeface.DEFAULT_BOLD -> semiboldFont
                    else -> value
                }
            }
        internal var subTitleFont: Typeface = regularFont
            private set(value) {
                field = when (value) {
                    Typeface.DEFAULT -> regularFont
                    Typeface.DEFAULT_BOLD -> semiboldFont
                    else -> value
                }
            }
        internal var titleTextSize: Float = 13f
            private set
        internal var subTitleTextSize: Float = 11f
            private set
        internal var titleFontColor: Int = Color.BLACK
            private set
        internal var subTitleFontColor: Int = Color.DKGRAY
            private set

        /**
         * Copies only the flagged fields into the target and leaves the rest of the target
         * untouched. For example, a bubble built with just setTitle and setTitleFontColor changes
         * the target's title and title color but keeps its sizes and subtitle.
         */
        internal fun updateData(callOutBubbleUpdate: KNMapCalloutBubbleUpdate) {
            if (updateData[0]) callOutBubbleUpdate.title = title
            if (updateData[1]) callOutBubbleUpdate.subTitle = subTitle
            if (updateData[2]) {
                // The target's own font setter runs again, but an SDK font that was already mapped
                // passes through unchanged.
                callOutBubbleUpdate.titleFont = titleFont
            }
            if (updateData[3]) callOutBubbleUpdate.titleTextSize = titleTextSize
            if (updateData[4]) callOutBubbleUpdate.subTitleTextSize = subTitleTextSize
            if (updateData[5]) callOutBubbleUpdate.titleFontColor = titleFontColor
            if (updateData[6]) callOutBubbleUpdate.subTitleFontColor = subTitleFontColor
            if (updateData[7]) {
                callOutBubbleUpdate.subTitleFont = subTitleFont
            }
        }

        class Builder {
            private val bubbleUpdate = KNMapCalloutBubbleUpdate()

            /**
             * Returns the same instance on every call, so further setter calls on this Builder
             * also alter bubbles it has already built.
             */
            fun build(): KNMapCalloutBubbleUpdate {
                // A title is required, and building with none or an empty string throws
                // NullPointerException. The subtitle may stay null.
                if (bubbleUpdate.title.isNullOrEmpty()) {
                    throw NullPointerException("title is null or empty. must enter a title when generating callout-bubble")
                }
                return bubbleUpdate
            }

            fun setSubTitle(subTitle: String?) = apply {
                bubbleUpdate.subTitle = subTitle
                bubbleUpdate.updateData[1] = true
            }

            fun setSubTitleFont(subTitleFont: Typeface) = apply {
                bubbleUpdate.subTitleFont = subTitleFont
                bubbleUpdate.updateData[7] = true
            }

            fun setSubTitleFontColor(subTitleFontColor: Int) = apply {
                bubbleUpdate.subTitleFontColor = subTitleFontColor
                bubbleUpdate.updateData[6] = true
            }

            fun setSubTitleTextSize(subTitleTextSize: Float) = apply {
                bubbleUpdate.subTitleTextSize = subTitleTextSize
                bubbleUpdate.updateData[4] = true
            }

            fun setTitle(title: String) = apply {
                bubbleUpdate.title = title
                bubbleUpdate.updateData[0] = true
            }

            fun setTitleFont(titleFont: Typeface) = apply {
                bubbleUpdate.titleFont = titleFont
                bubbleUpdate.updateData[2] = true
            }

            fun setTitleFontColor(titleFontColor: Int) = apply {
                bubbleUpdate.titleFontColor = titleFontColor
                bubbleUpdate.updateData[5] = true
            }

            fun setTitleTextSize(titleTextSize: Float) = apply {
                bubbleUpdate.titleTextSize = titleTextSize
                bubbleUpdate.updateData[3] = true
            }
        }
    }

    /**
     * Redraw hook. While it is null every onUpdateRenderer request in this class is skipped, but
     * values are still pushed to markerObject.
     */
    internal var renderUpdateCommand: RenderListener? = null

    /**
     * Based on this object's identity hash, so it stays fixed for the instance and does not follow
     * coordinate or priority; markerObject is given the same id.
     */
    val id = System.identityHashCode(this) // 마커 아이디를 오브젝트 자체에서 설정 함.

    /**
     * With no current bubble the new one is stored as is. With a bubble already present, the new
     * value's flagged fields are merged into the existing object, which stays the stored instance,
     * and the marker's title and subTitle are refreshed from it. Assigning null while a bubble
     * exists leaves that bubble in place.
     */
    var callOutBubbleUpdate: KNMapCalloutBubbleUpdate? = null
        set(value) {
            // Computed before anything changes, so it compares the new value against the
            // previously stored bubble.
            val returnValue = value == field
            field?.let { baseBubble ->
                value?.updateData(baseBubble)
                title = baseBubble.title
                subTitle = baseBubble.subTitle
            } ?: run {
                field = value
            }
            renderUpdateCommand?.onUpdateRenderer(480)

            // The bubble bitmap is rebuilt from the stored bubble on every assignment, whether or
            // not any field changed.
            field?.let { bubble ->
                markerObject?.let { targetMarker ->
                    val titleText = bubble.title
                    val titleTextLen = titleText?.length ?: 0
                    val subTitleText = bubble.subTitle
                    val subTitleTextLen = subTitleText?.length ?: 0
                    val textPaint = Paint()
                    textPaint.isAntiAlias = true
                    // Text sizes are given in dp and multiplied by the global density to get
                    // pixels before measuring. The same rect receives the title bounds and then
                    // the subtitle bounds.
                    textPaint.textSize = bubble.titleTextSize * KNSDK.getGlobalDensity()
                    textPaint.isAntiAlias = true
                    textPaint.strokeWidth = KNSDK.getGlobalDensity() * 5f
                    textPaint.color = bubble.titleFontColor
                    textPaint.typeface = bubble.titleFont

                    val rect = Rect()
                    titleText?.let {
                        textPaint.getTextBounds(it, 0, titleTextLen, rect)
                    }

                    val title_textLength = rect.width()
                    val title_textHeight = rect.height()
                    textPaint.textSize = bubble.subTitleTextSize * KNSDK.getGlobalDensity()
                    textPaint.textAlign = Paint.Align.CENTER
                    textPaint.isAntiAlias = true
                    textPaint.color = bubble.subTitleFontColor
                    textPaint.typeface = bubble.subTitleFont
                    subTitleText?.let {
                        textPaint.getTextBounds(it, 0, subTitleTextLen, rect)
                    }
                    val subTitle_textLength = rect.width()
                    val subTitle_textHeight = rect.height()

                    // bubble range.
                    val edgeHorizontal = KNSDK.getGlobalDensity() * 17.333334f
                    val edgeVertical = KNSDK.getGlobalDensity() * 12.666667f
                    // Width adds horizontal padding to the wider text line, and height stacks both
                    // text heights over vertical padding. With density 2, title bounds of 100x26
                    // and subtitle bounds of 80x20, width is 100 + 34.67 = 134.67 and height is 26
                    // + 20 + 25.33 = 71.33.
                    val bubbleTotalWidth = Math.max(title_textLength, subTitle_textLength) + edgeHorizontal
                    val bubbleTotalHeight = title_textHeight + subTitle_textHeight + edgeVertical
                    val titleTextWidth = title_textLength.toFloat()
                    val titleTextHeight = title_textHeight.toFloat()
                    val subTitleTextWidth = subTitle_textLength.toFloat()
                    val subTitleTextHeight = subTitle_textHeight.toFloat()

                    // A bitmap cannot have a zero width or height, so that case falls back to a
                    // 1x1 bitmap.
                    val iconBitmap = if (bubbleTotalWidth != 0f && bubbleTotalHeight != 0f) {
                        val bubble_img = KNSDK.appContext.resources.getDrawable(R.drawable.bubble, null) as NinePatchDrawable
                        val edgeTail = KNSDK.getGlobalDensity() * 7.3333335f
                        val edgeTop = KNSDK.getGlobalDensity() * 5f
                        val subTitleTop = KNSDK.getGlobalDensity() * 5f + edgeTop
                        // The nine-patch is stretched over the whole bitmap area, including the
                        // tail strip below the text, so its edges line up with the bitmap's.
                        bubble_img.setBounds(
                            0,
                            0,
                            bubbleTotalWidth.toInt(),
                            (bubbleTotalHeight + edgeTail + 1f).toInt()
                        )

                        // The bitmap adds room for the tail plus one pixel. In the example that
                        // gives (71.33 + 14.67 + 1).toInt() = 87 pixels high and 134 wide.
                        // ARGB_4444 uses half the memory per pixel of ARGB_8888.
                        val bitmap = Bitmap.createBitmap(
                            bubbleTotalWidth.toInt(),
                            (bubbleTotalHeight + edgeTail + 1f).toInt(),
                            Bitmap.Config.ARGB_4444
                        )
                        val canvas = Canvas(bitmap)
                        // Takes the drawable's target density from the canvas before the
                        // background is drawn, so the text is then painted over the bubble image.
                        bubble_img.setTargetDensity(canvas)
                        bubble_img.draw(canvas)

                        val tempPaint = Paint()
                        tempPaint.textSize = KNSDK.getGlobalDensity() * bubble.titleTextSize
                        tempPaint.isAntiAlias = true
                        tempPaint.strokeWidth = KNSDK.getGlobalDensity() * 5f
                        tempPaint.color = bubble.titleFontColor
                        tempPaint.typeface = bubble.titleFont

                        // title specify
                        if (titleText != null) {
                            // drawText takes a baseline, not a top. A lone title sits at (bitmap
                            // height + edgeTop) / 2, for example (87 + 10) / 2 = 48.5. With a
                            // subtitle, the title's baseline is title height + edgeTop, here 26 +
                            // 10 = 36.
                            val usedVerticalOffsetTitle = if (bubble.subTitle.isNullOrEmpty()) {
                                ((bitmap.height + edgeTop) / 2f)
                            } else {
                                titleTextHeight + edgeTop
                            }

                            // bubble set title text.
                            val centerX = (bubbleTotalWidth - titleTextWidth) / 2f
                            if (title_textLength >= subTitle_textLength) {
                                // center align
                                canvas.drawText(
                                    titleText,
                                    centerX,
                                    usedVerticalOffsetTitle,
                                    tempPaint
                                )
                            } else {
                                // center align
                                canvas.drawText(
                                    titleText,
                                    centerX,
                                    usedVerticalOffsetTitle,
                                    tempPaint
                                )
                            }
                        }
                        // sub title specify
                        if (subTitleText != null) {
                            if (title_textLength >= subTitle_textLength) {
                                // center align
                                val paint2 = Paint()
                                // The subtitle is centered inside the title's span, which also
                                // centers it in the bubble: 17.33 + (100 - 80) / 2 = 27.33. Its
                                // baseline is density + subtitle height / 2 + title height +
                                // subTitleTop, here 2 + 10 + 26 + 20 = 58.
                                canvas.drawText(
                                    subTitleText,
                                    (bubbleTotalWidth - titleTextWidth) / 2f + (titleTextWidth - subTitleTextWidth) / 2f,
                                    KNSDK.getGlobalDensity() + (subTitleTextHeight / 2f + (titleTextHeight + subTitleTop)),
                                    paint2
                                        .apply {
                                            textSize = bubble.subTitleTextSize * KNSDK.getGlobalDensity()
                                            isAntiAlias = true
                                            color = bubble.subTitleFontColor
                                            typeface = bubble.subTitleFont
                                        }
                                )
                            } else {
                                // center align
                                val paint2 = Paint()
                                // When the subtitle is the wider line, it is centered directly on
                                // the bubble width and uses the same baseline formula as the other
                                // branch.
                                canvas.drawText(
                                    subTitleText,
                                    (bubbleTotalWidth - subTitleTextWidth) / 2f,
                                    KNSDK.getGlobalDensity() + (subTitleTextHeight / 2f + (titleTextHeight + subTitleTop)),
                                    paint2
                                        .apply {
                                            textSize = bubble.subTitleTextSize * KNSDK.getGlobalDensity()
                                            isAntiAlias = true
                                            color = bubble.subTitleFontColor
                                            typeface = bubble.subTitleFont
                                        }
                                )
                            }
                        }

                        bitmap
                    } else {
                        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                    }
                    // Hands the finished bitmap to the renderer-side object as the marker's
                    // callout image.
                    targetMarker.setBubble(iconBitmap)
                }
                // A second redraw request is issued only when a different bubble object was
                // assigned.
                if (!returnValue) {
                    renderUpdateCommand?.onUpdateRenderer(480)
                }
            }
        }

    /**
     * Adds a relative rotation in degrees through the angle setter, so markerObject is updated and
     * a redraw follows; setUpdateConvPosPvm(-1) is then called, as it is with other position and
     * scale changes.
     */
    internal fun appendAngle(degree: Float) {
        this.angle += degree
        markerObject?.setUpdateConvPosPvm(-1)
    }

    /**
     * Offsets go through the coordinate setter, so markerObject moves and a redraw is requested.
     * For example, (10, 20) with x = 5 becomes (15, 20).
     */
    internal fun appendPositionX(x: Float) {
        this.coordinate = FloatPoint(coordinate.x + x, coordinate.y)
    }

    internal fun appendPositionY(y: Float) {
        this.coordinate = FloatPoint(coordinate.x, coordinate.y + y)
    }

    /**
     * Adds to the current scale rather than multiplying it: 1.0 with 0.25 gives 1.25.
     */
    internal fun appendScale(scale: Float) {
        this.scale = this.scale + scale
        markerObject?.setUpdateConvPosPvm(-1)
    }

    /**
     * Returns null when there is no markerObject or no bubble object yet.
     */
    internal fun getBubbleMbr(scale: Float, screenSize: RectF): MBR? {
        return markerObject?.getBubbleObject()?.getMBR(scale, screenSize)
    }

    /**
     * Offsets the bubble's screen box, taken at scale 0, by the given point, then sorts each axis
     * with min/max so that left <= right and top <= bottom. A box from (-10, -40) to (10, 0) at
     * (100, 200) gives RectF(90, 160, 110, 200).
     */
    internal fun getBubbleMbr(coordinate: FloatPoint): RectF? {
        return markerObject?.getBubbleObject()?.getScreenMBR(0f, RectF())?.let {
            RectF(
                Math.min((it.min.toFloatPoint().x + coordinate.x), (it.max.toFloatPoint().x + coordinate.x)),
                Math.min((it.min.toFloatPoint().y + coordinate.y), (it.max.toFloatPoint().y + coordinate.y)),
                Math.max((it.min.toFloatPoint().x + coordinate.x), (it.max.toFloatPoint().x + coordinate.x)),
                Math.max((it.min.toFloatPoint().y + coordinate.y), (it.max.toFloatPoint().y + coordinate.y))
            )
        }
    }

    /**
     * isImageMap chooses getMBR instead of getScreenMBR for both the marker and its bubble. The x
     * range is the union of both boxes, the lower y comes from the marker and the upper y comes
     * from the bubble.
     */
    internal fun getMbr(scale: Float, screenSize: RectF, isImageMap: Boolean = false): MBR? {
        val markerMbr = if (isImageMap) markerObject?.getMBR(scale, screenSize) else markerObject?.getScreenMBR(scale, screenSize)
        val bubbleMbr = if (isImageMap) markerObject?.getBubbleObject()?.getMBR(scale, screenSize) else markerObject?.getBubbleObject()?.getScreenMBR(scale, screenSize)

        // Without a bubble box the marker box is returned alone; without a marker box the result
        // is null, even if a bubble box exists.
        return if (bubbleMbr == null && markerMbr != null) {
            markerMbr
        } else {
            if (markerMbr != null && bubbleMbr != null) {
                MBR(IntPoint(Math.min(markerMbr.min.x, bubbleMbr.min.x), markerMbr.min.y), IntPoint(Math.max(markerMbr.max.x, bubbleMbr.max.x), bubbleMbr.max.y))
            } else {
                null
            }
        }
    }

    /**
     * Union of the marker and bubble boxes as measured by the given renderer. A marker box of
     * (0,0)-(20,30) and a bubble box of (-10,-40)-(30,5) give (-10,-40)-(30,30).
     */
    internal fun getMbr(renderer: MapRenderer): MBR? {
        val markerMbr = markerObject?.getMBR(renderer)
        val bubbleMbr = markerObject?.getBubbleObject()?.getMBR(renderer)

        return if (bubbleMbr == null && markerMbr != null) {
            markerMbr
        } else {
            if (markerMbr != null && bubbleMbr != null) {
                MBR(IntPoint(Math.min(markerMbr.min.x, bubbleMbr.min.x), Math.min(markerMbr.min.y, bubbleMbr.min.y)), IntPoint(Math.max(markerMbr.max.x, bubbleMbr.max.x), Math.max(markerMbr.max.y, bubbleMbr.max.y)))
            } else {
                null
            }
        }
    }

    /**
     * 좌표 이동 애니메이션 진행 여부
     */
    internal var animating = false
    /**
     * Holds the running move so that a new animate call can cancel it, which leaves at most one
     * move animation per marker.
     */
    private var animationJob: Job? = null
    fun animate(
        coordinate: FloatPoint,
        duration: Long = 500
    ) {
        // The origin is treated as a no-move request. The observer is told the move finished, a
        // redraw is requested only if the marker is elsewhere, and coordinate is left unchanged.
        if (coordinate.x == 0f && coordinate.y == 0f) {
            markerActionObserver?.finishMoveMarker(this)
            if (coordinate != this.coordinate) {
                renderUpdateCommand?.onUpdateRenderer(480)
            }
            return
        }
        markerObject?.setUpdateConvPosPvm(-1)
        animating = true
        // Cancelling before launching keeps an older animation from writing the coordinate at the
        // same time as the new one.
        animationJob?.cancel()
        // The move runs on the default dispatcher in a new scope, under a named coroutine.
        // MarkerMoveAnimation receives the duration, 60f, this marker and the target coordinate.
        animationJob = CoroutineScope(AppDispatchers.getDispatcher()).launch(
            context = CoroutineName("marker_animateObject"),
            block = { MarkerMoveAnimation(duration, 60f, this@KNMapMarker, coordinate).run() }
        )
    }

    internal fun setLocalDIPUtils(knDipUtils: DipConverter) {
        markerObject?.setDipUtils(knDipUtils)
    }

    var pixelOffset = IntPoint(0, 0)
        set(value) {
            // The listener forwards later in-place changes to x or y on this IntPoint to
            // markerObject's own offset, with a redraw for each change.
            field = value.apply {
                this.setPointPropertiesListener(object : PointPropertiesListener<Int> {
                    override fun updateX(x: Int) {
                        markerObject?.getPixelOffset()?.setX(x)
                        renderUpdateCommand?.onUpdateRenderer(480)
                    }

                    override fun updateY(y: Int) {
                        markerObject?.getPixelOffset()?.setY(y)
                        renderUpdateCommand?.onUpdateRenderer(480)
                    }
                })
            }
            // markerObject receives a new IntPoint rather than the same instance, so in-place
            // edits reach it only through the listener above.
            markerObject?.setPixelOffset(IntPoint(pixelOffset.x, pixelOffset.y))
            markerObject?.setUpdateConvPosPvm(-1)
            renderUpdateCommand?.onUpdateRenderer(480)
        }
    internal var angle: Float = 0f
        set(value) {
            field = value
            markerObject?.setAngle(value)
            renderUpdateCommand?.onUpdateRenderer(480)
        }

    internal var scale: Float = 1f
        set(value) {
            field = value
            markerObject?.setObjectScale(value)
            renderUpdateCommand?.onUpdateRenderer(480)
        }

    var coordinate = FloatPoint(0f, 0f)
        set(value) {
            field = value
            markerObject?.setPosition(field.x, field.y)
            markerObject?.setUpdateConvPosPvm(-1)
            renderUpdateCommand?.onUpdateRenderer(480)
        }

    /**
     * info는 유저가 추가로 넣고 싶은 값을 넣기 위한 Object.
     */
    var info: Any? = null
    var title: String? = null
        private set
    var subTitle: String? = null
        private set
    var priority = 0
        set(value) {
            // Keeps priority within 0..65535 (0xFFFF) by clamping out-of-range input, so 70000
            // becomes 65535 and -5 becomes 0.
            val realValue = when {
                (0 <= value && value < 0x10000) -> {
                    value
                }

                else -> {
                    minOf(0x0000FFFF, maxOf(0, value))
                }
            }
            field = realValue
            markerObject?.setPriority(field)
            // The overlay is notified only after the clamped value has reached markerObject.
            markerPriorityUpdateListener?.snapshotMarkerSeals()
            renderUpdateCommand?.onUpdateRenderer(480)
        }

    /**
     * Defaults to the SDK pin image and uses a 1x1 bitmap if decoding throws. decodeResource can
     * itself return null, which the nullable type allows.
     */
    var icon: Bitmap? = try {
        BitmapFactory.decodeResource(KNSDK.appContext.resources, R.drawable.marker_base_pin)
    } catch (e: Exception) {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }
        set(value) {
            field = value
            markerObject?.setSwapImage(value)
            renderUpdateCommand?.onUpdateRenderer(480)
        }
    var isVisible: Boolean = true
        set(value) {
            // markerObject always receives the value, but a redraw is requested only when
            // visibility actually changes.
            val returnValue = field == value
            field = value
            markerObject?.setVisible(value)
            if (!returnValue) {
                renderUpdateCommand?.onUpdateRenderer(480)
            }
        }
    var tag = Int.MIN_VALUE
    var isVisibleCalloutBubble = true
        set(value) {
            // Same rule for the bubble: its visibility is always pushed, but a redraw is requested
            // only on a real change.
            val returnValue = field == value
            field = value
            markerObject?.getBubbleObject()?.setVisible(field)
            if (!returnValue) {
                renderUpdateCommand?.onUpdateRenderer(480)
            }
        }

    var useSingleTapped = true
    var useDoubleTapped = true
    var useLongPressed = true

    internal var zoomRange: Pair<Float, Float> = Pair(
        0.1f,
        99999f
    )
        set(value) {
            // Pair equality compares both bounds, so assigning the same range skips the redraw.
            val skipFlag = value == field
            field = value
            if (!skipFlag) {
                renderUpdateCommand?.onUpdateRenderer(480)
            }
        }
    var isImmutable = false
        set(value) {
            // Only markerObject is updated; no redraw is requested for this flag.
            field = value
            markerObject?.setImmutable(value)
        }

    /**
     * Declared after coordinate, priority and icon, so it is built from their initial values, and
     * it carries this marker's id.
     */
    internal val markerObject: KNMapCustomObject? = KNMapCustomObject(coordinate, FloatPoint(0.5f, 1f), priority, icon).apply {
        this.id = this@KNMapMarker.id
        objectType = KNMapCustomObject.ObjectType.COORDINATE_OVER_TYPE
        anchor.y = 1f
        this@KNMapMarker.renderUpdateCommand?.onUpdateRenderer(480)
    }

    /**
     * Stores the range through zoomRange, which may already request a redraw, then sets the
     * visible scale range on markerObject and requests another redraw.
     */
    fun setVisibleRange(minZoom: Float, maxZoom: Float) {
        zoomRange = Pair(minZoom, maxZoom)
        markerObject?.setVisibleScaleRange(minZoom, maxZoom)
        renderUpdateCommand?.onUpdateRenderer(480)
    }

    internal var markerActionObserver: KNMarkerActionObserver? = null

    internal var markerPriorityUpdateListener: MapOverlayApi? = null

    /**
     * Orders by priority alone, read from markers and user-location objects; any other seal counts
     * as priority 0. Priority 3 against 7 gives -1, and equal priorities give 0.
     */
    override operator fun compareTo(other: KNMapMarkerSeal): Int {
        val otherPriority = when (other) {
            is KNMapUserLocation -> other.priority
            is KNMapMarker -> other.priority
            else -> 0
        }
        return if (priority != otherPriority) {
            if (priority < otherPriority) -1 else 1
        } else {
            0
        }
    }

    internal fun setPositionX(x: Float) {
        this.coordinate = FloatPoint(x, coordinate.y)
    }

    internal fun setPositionY(y: Float) {
        this.coordinate = FloatPoint(coordinate.x, y)
    }

    /**
     * Two markers are equal when both coordinate components and the priority match, regardless of
     * id, icon or bubble.
     */
    override fun equals(other: Any?): Boolean = run {
        other is KNMapMarker &&
            other.coordinate.x == this.coordinate.x && other.coordinate.y == this.coordinate.y && other.priority == this.priority
    }
}
