/*
 * Draws a view (a marker's pin or popup) into a bitmap at its own measured size and keeps it in the
 * map manager under the image id, so the next request for that id reuses it.
 */
package com.brisavik.knsdk.actor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.brisavik.knsdk.KNSDK

object ViewBitmapRenderer {
    fun renderView(view: View, imageId: Int): Bitmap? {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        if (view.measuredWidth <= 0 || view.measuredHeight <= 0) return null
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        KNSDK.mapManager?.mapBitmaps?.put(imageId, bitmap)
        return bitmap
    }
}
