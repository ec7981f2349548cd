/*
 * Draws a vertical progress track with a car bitmap as a draggable thumb, and reports the dragged
 * position as a 0–100 progress value to a NaviViewListener. onSizeChanged sets the track length.
 * setProgress and touch drags turn a progress value into the car's vertical offset, and onDraw
 * paints two line segments and the car at that offset. Progress 100 puts the car at the top and 0
 * at the bottom. The delegate hears when a drag starts and ends, and it receives the clamped value
 * on release.
 */
package com.brisavik.knsdk.ui.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import com.brisavik.knsdk.R
import com.brisavik.knsdk.naviview.NaviViewListener

class KNSimulDriveSeekbar: View {
    private var viewWidth:Float = 0f
    /**
     * Distance in px that the car's top edge can travel. It is the view height minus the 28dp car
     * height, so a car at offset trackLength just touches the bottom edge.
     */
    private var trackLength:Float = 0f
    /**
     * Distance in px from the view top to the car's top edge, from 0 at progress 100 to
     * trackLength at progress 0.
     */
    private var thumbOffset:Float = 0f
    private var carBitmap: Bitmap? = null
    private var carRect: RectF? = null
    /**
     * Last value computed by a drag. A value of -1 means no drag value yet, and every change of
     * duringTouch restores it.
     */
    private var progress: Int = -1
    private var initialized: Boolean = false
    internal var delegate: NaviViewListener? = null
    /**
     * Every assignment, even of the same value, resets progress and tells the delegate whether a
     * drag is active.
     */
    private var duringTouch: Boolean = false
        private set(flag) {
            field = flag
            progress = -1
            delegate?.duringTouch(field)
        }
    private val linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = this@KNSimulDriveSeekbar.dpToPx(8f)
        color = this@KNSimulDriveSeekbar.context.getColor(R.color.purple_700)
        strokeCap = Paint.Cap.ROUND
    }

    constructor(context: Context): super(context) {
        loadCarBitmap()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        loadAttributes(attrs)
        loadCarBitmap()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        loadAttributes(attrs, defStyle)
        loadCarBitmap()
    }

    fun loadCarBitmap() {
        carBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_simul_drive_car)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (carBitmap == null) loadCarBitmap()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        carBitmap?.recycle()
        carBitmap = null
        carRect = null
    }
    override fun onDraw(canvas: Canvas) {
        // The first draw puts the car at the bottom, the progress 0 position, whatever setProgress
        // did before. setProgress during construction ran while trackLength was still 0.
        if (!initialized) {
            initialized = true
            thumbOffset = trackLength
        }

        canvas.drawColor(0)

        // top line
        linePaint.color = -12551693
        // Both lines are measured from 14dp down, the car's vertical centre, so the upper and
        // lower segments meet under the car.
        canvas.drawLine(
            viewWidth / 2,
            dpToPx(14f),
            viewWidth / 2,
            thumbOffset + dpToPx(14f),
            linePaint
        )

        // bottom line
        linePaint.color = -5065026
        canvas.drawLine(
            viewWidth / 2,
            thumbOffset + dpToPx(14f),
            viewWidth / 2,
            trackLength + dpToPx(14f),
            linePaint
        )

        carRect = RectF(
            viewWidth / 2 - dpToPx(14f),
            thumbOffset,
            viewWidth / 2 + dpToPx(14f),
            thumbOffset + dpToPx(28f)
        )
        carBitmap?.let { carBitmap ->
            carRect?.let { carRect ->
                canvas.drawBitmap(carBitmap, null, carRect, null)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        trackLength = h.toFloat() - dpToPx(28f)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            val touchPos = PointF(event.x, event.y)
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A press counts only if its x lies within the car's horizontal bounds. Any y
                    // over the full view height is accepted, so the track can be grabbed away from
                    // the car.
                    if(
                        carRect?.let { carRect->
                            event.x >= carRect.left && event.x <= carRect.right && event.y >= 0
                                    && event.y <= trackLength + dpToPx(28f)
                        } == true
                    ) {
                        duringTouch = true
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    duringTouch = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if(duringTouch) {
                        val maxDistance = trackLength
                        val currentDistance = touchPos.y - dpToPx(14f)
                        // Example: with maxDistance 400px and currentDistance 100px, 100/400*100 =
                        // 25, so progress is 75. setProgress clamps values outside 0..100.
                        progress = (100 - ((currentDistance / maxDistance) * 100).toInt()).coerceIn(0, 100)
                        setProgress(progress)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Clamp before reporting, because setting duringTouch afterwards resets
                    // progress to -1.
                    if(progress >= 0) {
                        if(progress <= 0) {
                            progress = 0
                        } else if(progress >= 100) {
                            progress = 100
                        }
                        delegate?.onInfoChanged(progress)
                    }
                    duringTouch = false
                }
            }
        }
        return true
    }

    fun loadAttributes(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.simulDriveProgress)
        setTypeArray(typedArray)
    }

    fun loadAttributes(attrs: AttributeSet?, defStyle: Int) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.simulDriveProgress, defStyle, 0)
        setTypeArray(typedArray)
    }

    private fun setTypeArray(typedArray: TypedArray) {
        // Defaults to 100 when the XML attribute is absent.
        setProgress(typedArray.getInteger(R.styleable.simulDriveProgress_value, 100))
        typedArray.recycle()
    }

    fun dpToPx(value:Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
    }

    fun setProgress(progress: Int) {
        var newProgress = progress
        if(newProgress > 100) {
            newProgress = 100
        } else if(newProgress < 0) {
            newProgress = 0
        }

        // Example: progress 25 with trackLength 400px gives (75*0.01)*400 = 300px, three quarters
        // of the way down.
        thumbOffset = ((100 - newProgress) * 0.01f) * trackLength
        invalidate()
    }
}
