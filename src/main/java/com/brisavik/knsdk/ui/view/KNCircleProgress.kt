/*
 * A ring that fills clockwise from the top with the progress (0..100), over a faint full ring.
 */
package com.brisavik.knsdk.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class KNCircleProgress @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var progress = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * resources.displayMetrics.density
    }
    private val rect = RectF()

    fun setProgress(value: Int) {
        progress = value.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = paint.strokeWidth / 2
        rect.set(inset, inset, width - inset, height - inset)
        paint.color = Color.argb(60, 255, 255, 255)
        canvas.drawArc(rect, 0f, 360f, false, paint)
        paint.color = Color.rgb(30, 79, 216)
        canvas.drawArc(rect, -90f, 360f * progress / 100, false, paint)
    }
}
