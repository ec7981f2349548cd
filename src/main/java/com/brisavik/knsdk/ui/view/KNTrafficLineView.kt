/*
 * Draws one segment of a vertical traffic bar. It shows coloured bars for the upper and lower
 * halves and, where colours change or at an end, a white-ringed dot at the view's centre. Callers
 * set the top and bottom colours from a traffic state or an integer code and pick a draw mode.
 * onSizeChanged records the size that the geometry is based on. None of the setters redraw the
 * view, so their effect appears at the next onDraw.
 */
package com.brisavik.knsdk.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.brisavik.knsdk.KNTrafficState
import com.brisavik.knsdk.R

class KNTrafficLineView: View {
    private var viewWidth:Float = 0F
    private var viewHeight:Float = 0F
    /**
     * A value of 1 draws only the upper half and the dot, and 3 draws only the lower half and the
     * dot. Any other value draws both halves.
     */
    private var drawMode = 0
    /**
     * The paint style stays at the default fill, so rectangles and circles are drawn solid.
     */
    private val strokePaint: Paint = Paint().apply { isAntiAlias = true }
    private var topColor = ResourcesCompat.getColor(resources, R.color.traffic_none, null)
    private var bottomColor = ResourcesCompat.getColor(resources, R.color.traffic_none, null)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    fun setDrawMode(mode: Int) {
        drawMode = mode
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // Dimensions are read on every draw. The bars run horizontally from size_4 to size_8 in
        // px, while the dots are centred on the view's midpoint.
        val rectSize = resources.getDimension(R.dimen.size_4)
        val circleMin = resources.getDimension(R.dimen.size_6)
        val circleSize = resources.getDimension(R.dimen.size_8)

        when (drawMode) {
            1 -> {
                //top
                strokePaint.color = topColor
                canvas.drawRect(rectSize, 0F, circleSize, viewHeight / 2F, strokePaint)
                strokePaint.color = Color.WHITE
                // A white circle of radius size_8 under a coloured circle of radius size_6 leaves
                // a white ring whose width is size_8 minus size_6.
                canvas.drawCircle(viewWidth / 2F, viewHeight / 2F, circleSize, strokePaint)
                strokePaint.color = topColor
                canvas.drawCircle(viewWidth / 2F, viewHeight / 2F, circleMin, strokePaint)
            }
            3 -> {
                //bottom
                strokePaint.color = bottomColor
                canvas.drawRect(rectSize, viewHeight / 2F, circleSize, viewHeight, strokePaint)
                strokePaint.color = Color.WHITE
                canvas.drawCircle(viewWidth / 2F, viewHeight / 2F, circleSize, strokePaint)
                strokePaint.color = bottomColor
                canvas.drawCircle(viewWidth / 2F, viewHeight / 2F, circleMin, strokePaint)
            }
            else -> {
                // When the two colours differ, a dot filled with the top colour marks the change.
                if (topColor != bottomColor) {
                    //top
                    strokePaint.color = topColor
                    canvas.drawRect(rectSize, 0F, circleSize, viewHeight / 2F, strokePaint)
                    //bottom
                    strokePaint.color = bottomColor
                    canvas.drawRect(rectSize, viewHeight / 2F, circleSize, viewHeight, strokePaint)
                    //encircle
                    strokePaint.color = Color.WHITE
                    canvas.drawCircle(viewWidth / 2F, viewHeight / 2F, circleSize, strokePaint)
                    strokePaint.color = topColor
                    canvas.drawCircle(viewWidth / 2F, viewHeight / 2F, circleMin, strokePaint)
                } else {
                    // With equal colours no dot is drawn. A single bar fills the middle third of
                    // the width over the full height; for example, a 90px-wide view gets a bar
                    // from 30 to 60px.
                    strokePaint.color = topColor
                    canvas.drawRect(viewWidth / 3F, 0F, viewWidth * 2F / 3F, viewHeight, strokePaint)
                }
            }
        }
        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
    }

    /**
     * A null or unlisted state gives the traffic_none colour.
     */
    fun setBottomColor(trafficState: KNTrafficState?) {
        bottomColor = ContextCompat.getColor(
            context, when (trafficState) {
                KNTrafficState.KNTrafficState_Red -> R.color.traffic_red
                KNTrafficState.KNTrafficState_Orange -> R.color.traffic_orange
                KNTrafficState.KNTrafficState_Yellow -> R.color.traffic_yellow
                KNTrafficState.KNTrafficState_Blue -> R.color.traffic_blue
                else -> R.color.traffic_none
            }
        )
    }

    fun setTopColor(trafficState: KNTrafficState?) {
        topColor = ContextCompat.getColor(
            context, when (trafficState) {
                KNTrafficState.KNTrafficState_Red -> R.color.traffic_red
                KNTrafficState.KNTrafficState_Orange -> R.color.traffic_orange
                KNTrafficState.KNTrafficState_Yellow -> R.color.traffic_yellow
                KNTrafficState.KNTrafficState_Blue -> R.color.traffic_blue
                else -> R.color.traffic_none
            }
        )
    }

    /**
     * Codes 0 to 3 run from red to blue. Any other value, negatives included, gives the
     * traffic_none colour.
     */
    fun setBottomColor(number: Int) {
        bottomColor = when (number) {
            0 -> ResourcesCompat.getColor(resources, R.color.traffic_red, null)
            1 -> ResourcesCompat.getColor(resources, R.color.traffic_orange, null)
            2 -> ResourcesCompat.getColor(resources, R.color.traffic_yellow, null)
            3 -> ResourcesCompat.getColor(resources, R.color.traffic_blue, null)
            else -> ResourcesCompat.getColor(resources, R.color.traffic_none, null)
        }
    }

    fun setTopColor(number: Int) {
        topColor = when (number) {
            0 -> ResourcesCompat.getColor(resources, R.color.traffic_red, null)
            1 -> ResourcesCompat.getColor(resources, R.color.traffic_orange, null)
            2 -> ResourcesCompat.getColor(resources, R.color.traffic_yellow, null)
            3 -> ResourcesCompat.getColor(resources, R.color.traffic_blue, null)
            else -> ResourcesCompat.getColor(resources, R.color.traffic_none, null)
        }
    }
}
