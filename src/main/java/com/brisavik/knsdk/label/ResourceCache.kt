/*
 * Shared text-measuring state of the label layout (PoiOverlapSolver.layoutText): the paint and
 * typefaces labels are measured with, the outline padding around their text, and a busy flag
 * that holds relayout back while the cache is in use.
 */
package com.brisavik.knsdk.label

import android.graphics.Typeface
import android.text.TextPaint
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.cache.Texture
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSimpleText
import java.util.concurrent.atomic.AtomicBoolean

object ResourceCache {
    /** Label text size in sp at scale 1, before the style's sizeFactor. */
    private const val BASE_TEXT_SIZE = 12f

    /** Padding in pixels added around each label's text rectangle. */
    @JvmStatic
    var outlineWidth: Int = 0

    /** While set, labels keep their cached layout. */
    @JvmField
    val busy: AtomicBoolean = AtomicBoolean(false)

    @JvmField
    val textPaint: TextPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)

    /** The fonts registered with LabelFonts, or the system ones until the renderer sets them. */
    val regularTypeface: Typeface
        get() = LabelFonts.medium ?: Typeface.DEFAULT

    val boldTypeface: Typeface
        get() = LabelFonts.semibold ?: Typeface.DEFAULT_BOLD

    /** Text size in sp for a label of the given style type at the request scale. */
    @JvmStatic
    fun textScale(type: Short, scale: Float): Float = BASE_TEXT_SIZE * scale

    /** Draws [lines] (the text of a simple text object) into a texture under [key] of [cache]. */
    @JvmStatic
    fun fillFromMesh(dip: DipConverter, cache: TextureCache<String>, text: KNMapSimpleText, key: String, lines: Array<String>) {
        cache.putTexture(key, Texture(TextTextureBuilder.drawLines(lines.toList(), dip.spToPx(textScale(0, 1f)), false, false)))
    }
}
