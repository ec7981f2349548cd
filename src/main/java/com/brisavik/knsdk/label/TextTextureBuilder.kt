/*
 * Draws the text of map labels into textures for the renderer's label passes (MapLayerRenderer's
 * parking and POI labels): the label's lines one under the other, dark text on a light outline, put
 * into the pass's texture cache under the label's key so that the next frame finds and draws it.
 */
package com.brisavik.knsdk.label

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import com.brisavik.knsdk.cache.Texture
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.overlays.MapText
import com.brisavik.knsdk.styleattr.TextStyle2

object TextTextureBuilder {
    /** Draws the text of [text] in [style] at [scale] and puts the texture into [cache] under [key]. */
    fun build(cache: TextureCache<String>, text: MapText, style: TextStyle2, key: String, highContrast: Boolean, scale: Float) {
        val lines = text.labelLines().ifEmpty { listOf(style.text) }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return
        val sizePx = ResourceCache.textScale(style.type, scale) * style.sizeFactor * Resources.getSystem().displayMetrics.scaledDensity
        cache.putTexture(key, Texture(drawLines(lines, sizePx, style.bold, highContrast)))
    }

    /** The lines in [textSizePx], each outlined, on a transparent bitmap just large enough for them. */
    fun drawLines(lines: List<String>, textSizePx: Float, bold: Boolean, highContrast: Boolean): Bitmap {
        val paint = TextPaint(ResourceCache.textPaint)
        paint.textSize = textSizePx
        paint.typeface = if (bold) ResourceCache.boldTypeface else ResourceCache.regularTypeface
        val pad = ResourceCache.outlineWidth + if (highContrast) 4 else 2
        val lineHeight = paint.fontSpacing
        val width = (lines.maxOf { paint.measureText(it) } + pad * 2).toInt().coerceAtLeast(1)
        val height = (lineHeight * lines.size + pad * 2).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        lines.forEachIndexed { i, line ->
            val y = pad - paint.fontMetrics.ascent + i * lineHeight
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = pad.toFloat()
            paint.color = Color.WHITE
            canvas.drawText(line, pad.toFloat(), y, paint)
            paint.style = Paint.Style.FILL
            paint.color = Color.BLACK
            canvas.drawText(line, pad.toFloat(), y, paint)
        }
        return bitmap
    }
}

private fun MapText.labelLines(): List<String> = (lines?.filterNotNull() ?: names).orEmpty()

/** Key of the label's text texture: its text, style, scale and the style side (2 = secondary). */
fun MapText.textureKey(scale: Float, secondary: Boolean): String =
    "${labelLines().joinToString("\n")}_${styleCode}_${scale}_${if (secondary) 2 else 1}".intern()

/** Whether the label has text of its own to draw. */
fun MapText.hasLabel(): Boolean = labelLines().any { it.isNotEmpty() }
