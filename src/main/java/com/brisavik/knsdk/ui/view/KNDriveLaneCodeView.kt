/*
 * Draws a horizontal strip of lane tiles on top of this view's children. setLaneCodes wraps each
 * lane info in a LaneCodeItem, folds long runs of identical lanes into a marker, resizes the
 * layout width and schedules a redraw. dispatchDraw then walks the list and picks a KNLaneLocation
 * for each tile from its own pocket flag and those of its neighbours, and drawLaneCode paints end
 * caps, backgrounds, pocket triangles, dashed dividers and lane images. drawOffset is the shared x
 * cursor: each pass resets it to zero and every drawn piece advances it, so the pieces must be
 * drawn left to right. scale shrinks the geometry to 0.9 for long strips or when full scale is
 * off.
 */
package com.brisavik.knsdk.ui.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.annotation.DimenRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.brisavik.knsdk.R
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNLane_LaneInfo
import com.brisavik.knsdk.navistate.NaviStateHolder

class KNDriveLaneCodeView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attributeSet, defStyle) {

    /**
     * The display list that setLaneCodes builds after folding; dispatchDraw iterates it while
     * holding its monitor.
     */
    internal val laneCodes = arrayListOf<LaneCodeItem>()
    /**
     * True when any input lane has a pocket, even one that was folded away; it lifts every lane
     * image from 8 to 5 scaled units.
     */
    private var hasPocket = false
    private var scale: Float = 1f
    /**
     * The x position in pixels where the next piece starts; drawLaneCode reads it and advances it
     * after each cap or tile.
     */
    private var drawOffset = 0

    /**
     * The shared fill paint for tile backgrounds and pocket triangles.
     */
    private val paint = Paint().also {
        it.isAntiAlias = true
        it.style = Paint.Style.FILL
        it.color = context.getColor(R.color.lane_view_item_bg)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // super runs first, so the strip is painted over any child views.
        super.dispatchDraw(canvas)

        // isBefore carries the previous item's pocket flag into the next iteration, where it
        // becomes prevPocket.
        var isBefore = false
        var prevPocket: Boolean
        var isPocket: Boolean
        var isNextPocket: Boolean
        var isLastItem: Boolean

        drawOffset = 0
        canvas.save()
        canvas.drawColor(Color.TRANSPARENT)
        synchronized(laneCodes) {
            if (laneCodes.isNullOrEmpty().not()) {
                for ((index, item) in laneCodes.withIndex()) {
                    isPocket = item.laneInfo.pocketType > 0
                    isNextPocket = if (index == laneCodes.lastIndex) false else laneCodes[index + 1].laneInfo.pocketType > 0
                    prevPocket = isBefore
                    isLastItem = index == laneCodes.lastIndex

                    // The first item gets a left cap before its tile; when that item is a pocket,
                    // prevPocket is forced true, so its tile is classed as a continuing pocket.
                    if (index == 0) {
                        drawLaneCode(
                            canvas,
                            item,
                            if (isPocket) {
                                prevPocket = true
                                KNLaneLocation.left_pocket_end
                            } else KNLaneLocation.left_end
                        )
                    }

                    // Traced for [plain, pocket, pocket, plain]: item 0 gives center_def; item 1
                    // (no pocket before, next is a pocket) gives right_pocket_add; item 2 (pocket
                    // before, next is plain) gives left_pocket_add; item 3 gives center_def and
                    // then a right cap.
                    drawLaneCode(
                        canvas, item,
                        if (prevPocket && isPocket && isLastItem) /** 포켓도 나가면서 마지막 아이템 */
                            KNLaneLocation.center_pocket
                        else if (prevPocket && isPocket && isNextPocket.not()) /** 포켓도 나가고 다음 아이템도 포켓아님. */
                            KNLaneLocation.left_pocket_add
                        else if (prevPocket && isPocket && isNextPocket) /** 포켓도 나가고 다음 아이템도 포켓임. */
                            KNLaneLocation.center_pocket
                        else if (!prevPocket && isPocket && isLastItem) /** 포켓 아님. 마지막 아이템 */
                            KNLaneLocation.right_pocket_add
                        else if (!prevPocket && isPocket && isNextPocket.not()) /** 포켓을 탐. 다음 아이템은 포켓아님. */
                            KNLaneLocation.center_single_pocket
                        else if (!prevPocket && isPocket && isNextPocket) /** 포켓을 탐. 다음 아이템도 포켓 */
                            KNLaneLocation.right_pocket_add
                        else /** default */
                            KNLaneLocation.center_def
                    )

                    // The last item also gets a right cap, which is drawn shorter when that item
                    // is a pocket.
                    if (isLastItem) {
                        drawLaneCode(
                            canvas,
                            item,
                            if (isPocket) KNLaneLocation.right_pocket_end
                            else KNLaneLocation.right_end
                        )
                    }

                    isBefore = isPocket
                }
            }
        }
        canvas.restore()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        // Dimension resources can differ after a configuration change, so the width is recomputed
        // and a redraw is posted.
        updateLayoutWidth()
        postInvalidate()
    }

    internal fun setLaneCodes(args: List<KNLane_LaneInfo>) {
        laneCodes.clear()
        hasPocket = false
        drawOffset = 0
        // This is computed from the full input before folding, so it reflects every lane.
        hasPocket = args.any { it.pocketType > 0 }

        val list = ArrayList<LaneCodeItem>()
        // Items are built while holding the argument list's monitor, and laneCodes is filled only
        // once folding is finished.
        synchronized(args) {
            for (i in args.indices) {
                list.add(i, LaneCodeItem(args[i], false))
            }
            var index = list.size - 1
            // 같은 차로가 4개 이상 연속되면 일부를 제거하고 접힌(점) 차로로 표시
            if (args.size >= 4) {
                var count = 1

                // The walk goes from the last index to the first; removals always fall above the
                // current index, so the items still to be visited keep their positions.
                while (index > -1) {
                    val nextItem = if (list.size - 1 == index) null else list[index + 1]
                    val currentItem = list[index]
                    // Adding 1 - count resets count to 1 on a mismatch, so count is the length of
                    // the identical run that starts at index. isSameLane returns false for a null
                    // next item, so the last item always starts at 1.
                    count +=
                        if (isSameLane(nextItem, currentItem))
                            1
                        else
                            (1 - count)
                    // With five identical lanes A0 to A4, count reaches 4 at index 1, which
                    // removes A3 and marks A2 folded; at index 0 it reaches 5, which removes A2
                    // and marks A1 folded, leaving A0, A1 folded and A4. Any run of four or more
                    // thus becomes first, folded marker, last.
                    if (count >= 4) {
                        list.removeAt(index + 2)
                        list[index + 1].isFolded = true
                    }

                    index--
                }
            }
        }

        laneCodes.addAll(list)
        updateLayoutWidth()
        postInvalidate()
    }

    /**
     * Returns pixels for the current display density, so every geometry value below follows the
     * density.
     */
    fun getDimen(@DimenRes resId: Int): Float =
        context.resources.getDimension(resId)

    /**
     * Sets scale to 1.0 only when there are fewer than 8 lanes and NaviStateHolder.useFullScale is
     * set; otherwise it is 0.9. The width is then (lanes × size_32 + size_8) × scale, truncated;
     * for 5 lanes at scale 0.9 that is (5·size_32 + size_8)·0.9.
     */
    fun updateLayoutWidth() {
        scale = if (laneCodes.size < 8) {
            if (NaviStateHolder.useFullScale) 1.0f
            else 0.9f
        } else 0.9f

        (layoutParams as ConstraintLayout.LayoutParams).also {
            val width = if (laneCodes.isEmpty()) 0 else ((laneCodes.size * getDimen(R.dimen.size_32) + getDimen(R.dimen.size_8)) * scale).toInt()
            it.width = width
            layoutParams = it
        }
    }

    fun drawLaneCode(canvas: Canvas, code: LaneCodeItem, location: KNLaneLocation) {
        when (location) {
            // End caps are drawn at full tile height (size_46) for a plain end and at the
            // shortened pocket height (size_38) for a pocket end.
            KNLaneLocation.left_pocket_end,
            KNLaneLocation.left_end -> {
                context.resources.getDrawable(R.drawable.drive_lane_left_end, null)
                    .apply {
                        val offset = drawOffset
                        bounds = Rect(
                            offset,
                            0,
                            offset + (getDimen(R.dimen.size_4_5) * scale).toInt(),
                            (if (location == KNLaneLocation.left_end) getDimen(R.dimen.size_46) * scale else getDimen(
                                R.dimen.size_38
                            ) * scale).toInt()
                        )
                    }.also {
                        it.draw(canvas)
                        // This adds the cap's absolute right edge. The left cap is drawn first at
                        // offset 0, so there it equals the cap width.
                        drawOffset += it.bounds.right
                    }
            }
            KNLaneLocation.right_pocket_end,
            KNLaneLocation.right_end -> {
                context.resources.getDrawable(R.drawable.drive_lane_right_end, null)
                    .apply {
                        val offset = drawOffset
                        bounds = Rect(
                            offset,
                            0,
                            offset + (getDimen(R.dimen.size_4_5) * scale).toInt(),
                            (if (location == KNLaneLocation.right_end) getDimen(R.dimen.size_46) * scale else getDimen(
                                R.dimen.size_38
                            ) * scale).toInt()
                        )
                    }.also {
                        it.draw(canvas)
                        drawOffset += it.bounds.right
                    }
            }

            else -> {
                val laneWidth: Int
                val laneHeight: Int

                // This relies on the enum order: values above center_def (5 to 8) are pocket tiles
                // shortened to size_38, and values above center_pocket (6 to 8) also get a filled
                // triangle in the gap below the tile.
                if (location.value > KNLaneLocation.center_def.value) {
                    if (location.value > KNLaneLocation.center_pocket.value) {
                        val pocketPath = Path().apply {
                            reset()
                            // left_pocket_add and center_single_pocket fill a triangle under the
                            // tile's right edge, spanning from 24 to 32 scaled units across and
                            // from 37 to 46 down.
                            if (location.value == KNLaneLocation.left_pocket_add.value || location.value == KNLaneLocation.center_single_pocket.value) {
                                moveTo(
                                    drawOffset + getDimen(R.dimen.size_24) * scale,
                                    getDimen(R.dimen.size_37) * scale
                                )
                                lineTo(
                                    drawOffset + getDimen(R.dimen.size_32) * scale,
                                    getDimen(R.dimen.size_37) * scale
                                )
                                lineTo(
                                    drawOffset + getDimen(R.dimen.size_32) * scale,
                                    getDimen(R.dimen.size_46) * scale
                                )
                                lineTo(
                                    drawOffset + getDimen(R.dimen.size_24) * scale,
                                    getDimen(R.dimen.size_37) * scale
                                )
                            }
                            // right_pocket_add and center_single_pocket fill a triangle under the
                            // tile's left edge, so a single pocket gets both triangles.
                            if (location.value == KNLaneLocation.right_pocket_add.value || location.value == KNLaneLocation.center_single_pocket.value) {
                                moveTo(
                                    drawOffset.toFloat(),
                                    getDimen(R.dimen.size_37) * scale
                                )
                                lineTo(
                                    drawOffset + getDimen(R.dimen.size_8) * scale,
                                    getDimen(R.dimen.size_37) * scale
                                )
                                lineTo(
                                    drawOffset.toFloat(),
                                    getDimen(R.dimen.size_46) * scale
                                )
                                lineTo(
                                    drawOffset.toFloat(),
                                    getDimen(R.dimen.size_37) * scale
                                )
                            }
                        }
                        canvas.drawPath(pocketPath, paint)
                    }
                    laneWidth = (getDimen(R.dimen.size_32) * scale).toInt()
                    laneHeight = (getDimen(R.dimen.size_38) * scale).toInt()
                } else {
                    laneWidth = (getDimen(R.dimen.size_32) * scale).toInt()
                    laneHeight = (getDimen(R.dimen.size_46) * scale).toInt()
                }

                // Tile background, as wide as the tile and as tall as the height chosen above.
                canvas.drawRect(
                    Rect(drawOffset, 0, drawOffset + laneWidth, laneHeight),
                    paint
                )

                /** dashlint */
                if (location.value > 5) {
                    val intervals = FloatArray(2) {
                        if (it == 0) getDimen(R.dimen.size_7) * scale else getDimen(R.dimen.size_3) * scale
                    }
                    val pathEffect = DashPathEffect(intervals, 0f)
                    val dashPaint = Paint().also {
                        it.isAntiAlias = true
                        it.style = Paint.Style.STROKE
                        it.strokeWidth = getDimen(R.dimen.size_1)
                        it.color = context.getColor(R.color.blue_gray_600)
                        it.pathEffect = pathEffect
                    }

                    if (location.value == KNLaneLocation.left_pocket_add.value)
                        canvas.drawLine(
                            drawOffset + getDimen(R.dimen.size_31) * scale,
                            getDimen(R.dimen.size_3),
                            drawOffset + getDimen(R.dimen.size_31) * scale,
                            getDimen(R.dimen.size_40) * scale,
                            dashPaint)
                    else
                        canvas.drawLine(
                            drawOffset.toFloat(),
                            getDimen(R.dimen.size_3),
                            drawOffset.toFloat(),
                            getDimen(R.dimen.size_40) * scale,
                            dashPaint
                        )
                }

                // Any exception in this block, such as one from a drawable name that does not
                // resolve, is caught, so the background stays and drawOffset still advances below.
                try {
                    // The image is 24 units wide and unscaled, and it is centred in the scaled
                    // tile: at scale 1 the inset is (32 - 24) / 2 = 4 units.
                    val targetX = drawOffset + ((getDimen(R.dimen.size_32) * scale - getDimen(R.dimen.size_24)) / 2).toInt()
                    val targetY = ((if (!hasPocket) getDimen(R.dimen.size_8).toInt() else getDimen(R.dimen.size_5).toInt()) * scale).toInt()
                    val imageRect = Rect(
                        targetX, targetY,
                        targetX + getDimen(R.dimen.size_24).toInt(),
                        targetY + getDimen(R.dimen.size_30).toInt()
                    )

                    /** 차로 정보 이미지 Draw */
                    context.resources.getDrawable(resources.getIdentifier(getLaneImageName(code, false), "drawable", context.packageName), null)!!.apply {
                        bounds = imageRect
                    }.also {
                        it.draw(canvas)
                    }

                    /** 차로 하이라이트 정보 이미지 비트맵 변환 */
                    if (code.laneInfo.highlightType > 0) {
                        val laneBmp = BitmapFactory.decodeResource(
                            resources,
                            resources.getIdentifier(getLaneImageName(code, true), "drawable", context.packageName)
                        )

                        val width = laneBmp.getWidth()
                        val height = laneBmp.getHeight()

                        val r: Int
                        val g: Int
                        val b: Int

                        var colorHexa = Color.WHITE
                        // colorType of 0 or more takes the colour from the day or the night table;
                        // otherwise a positive suggest picks a fixed colour; otherwise the tint
                        // stays white.
                        if (code.laneInfo.colorType > -1) {
                            if (!NaviStateHolder.isDarkMode) {
                                colorHexa = when(code.laneInfo.colorType) {
                                    0 -> { 0xFFF15B9F.toInt() }   /** -959585 */
                                    1 -> { 0xFF8AD949.toInt() }   /** -7677623 */
                                    2 -> { 0xFF0AA056.toInt() }   /** -16080810 */
                                    else -> { 0xFF0498FA.toInt() }   /** -16475910 */
                                }
                            } else {
                                colorHexa = when(code.laneInfo.colorType) {
                                    0 -> { 0xFFF57EB9.toInt() }   /** -688455 */
                                    1 -> { 0xFF8AD949.toInt() }   /** -7677623 */
                                    2 -> { 0xFF02C764.toInt() }   /** -16595100 */
                                    else -> { 0xFF03AFFC.toInt() }   /** -16535556 */
                                }
                            }
                        } else if (code.laneInfo.suggest > 0) {
                            colorHexa = 0xFFFFF72B.toInt()  /** -2261 */
                        }

                        // The low 24 bits are split into 8-bit channels; alpha is ignored.
                        b = 0xff and colorHexa
                        g = colorHexa shr 8 and 255
                        r = colorHexa shr 16 and 255

                        // The final matrix multiplies each RGB channel by its component / 255 and
                        // keeps alpha, so white source pixels take exactly colorHexa and black
                        // stays black. With Color.WHITE all three factors are 1, so the image is
                        // unchanged.
                        val matrix = ColorMatrix().also {
                            it.setScale(0f, 0f, 0f, 1f)
                            it.set(
                                floatArrayOf(
                                    r / 255f, 0f, 0f, 0f, 0f,
                                    0f, g / 255f, 0f, 0f, 0f,
                                    0f, 0f, b / 255f, 0f, 0f,
                                    0f, 0f, 0f, 1f, 0f
                                )
                            )
                        }
                        val filter = ColorMatrixColorFilter(matrix)
                        // 하이라이트 색으로 채색할 Bitmap
                        val bt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

                        val p = Paint().apply {
                            colorFilter = filter
                        }
                        /**채색용 Bitmap */
                        Canvas(bt).apply {
                            drawBitmap(laneBmp, 0F, 0F, p)
                        }

                        /** 차로 하이라이트 정보 이미지 Draw */
                        BitmapDrawable(context.resources, bt).also {
                        it.bounds = imageRect
                        }.also {
                            it.draw(canvas)
                        }
                    }

                } catch (e: Exception) { }

                // Only the tile width is added, so the pocket triangles and divider take no extra
                // horizontal space.
                drawOffset += laneWidth
            }
        }
    }

    /**
     * An inner class, so each item keeps a reference to its view; isFolded is the only mutable
     * part and is set during folding.
     */
    inner class LaneCodeItem(val laneInfo: KNLane_LaneInfo, var isFolded: Boolean)

    /**
     * drawLaneCode compares these numbers: 0 to 3 are caps, 4 is a plain tile, 5 and up are pocket
     * tiles, and 6 and up add a triangle and a divider. Reordering the entries changes the
     * drawing.
     */
    enum class KNLaneLocation(val value: Int) {
        left_pocket_end(0),
        right_pocket_end(1),
        left_end(2),
        right_end(3),
        center_def(4),
        center_pocket(5),
        center_single_pocket(6),
        left_pocket_add(7),
        right_pocket_add(8),
    }

    companion object {
        @JvmStatic
        fun isSameLane(left: LaneCodeItem?, right: LaneCodeItem): Boolean {
            if (left == null) return false
            if (left.laneInfo.turnType != right.laneInfo.turnType) return false
            if (left.laneInfo.pocketType != right.laneInfo.pocketType) return false
            if (left.laneInfo.busType != right.laneInfo.busType) return false
            if (left.laneInfo.facilityType != right.laneInfo.facilityType) return false
            if (left.laneInfo.highlightType != right.laneInfo.highlightType) return false
            if (left.laneInfo.suggest != right.laneInfo.suggest) return false
            if (left.laneInfo.colorType != right.laneInfo.colorType) return false
            else return true
        }

        @JvmStatic
        fun getLaneImageName(item: LaneCodeItem, isLightMode: Boolean): String {
            var name = "img_lane"
            if (item.isFolded)
                name += "_dot" + String.format("_%d", if (item.laneInfo.highlightType > 0) 1 else 0)
            else if (item.laneInfo.busType > 0)
                name += "_bus" + String.format("_%d", if (item.laneInfo.highlightType > 0) 1 else 0)
            else if (item.laneInfo.facilityType > 0) {
                // A facilityType of 1 gives "_over", and any other positive value gives "_under".
                name += if (item.laneInfo.facilityType == 1) "_over" else "_under"
                name += String.format("_%d", if (item.laneInfo.highlightType > 0) 1 else 0)
            }
            else {
                name += String.format("_%d", item.laneInfo.turnType)
                name += if (!isLightMode) String.format("_%d", 0) else String.format("_%d", item.laneInfo.highlightType)
            }
            return name
        }
    }
}
