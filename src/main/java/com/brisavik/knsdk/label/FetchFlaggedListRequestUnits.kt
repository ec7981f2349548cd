/*
 * The unit conversions the layer renderers reach as FetchFlaggedListRequest: style widths in dp,
 * dip and metres to pixels at the current scale.
 */
package com.brisavik.knsdk.label

object FetchFlaggedListRequest {

    /** Pixels per dp; 1.0 until the host sets its density. */
    @JvmStatic
    var scale: Float = 1.0f

    @JvmStatic
    fun dpToPixels(dp: Float): Float = dp * scale

    @JvmStatic
    fun dipToPixels(dip: Float): Float = dip * scale

    /** As dipToPixels, rounded to whole pixels. */
    @JvmStatic
    fun dipToPixelsAlt(dip: Float): Float = Math.round(dip * scale).toFloat()

    /** A width in metres, already divided by the metres per unit of the map scale. */
    @JvmStatic
    fun metersToPixels(meters: Float): Float = meters * scale

    /** A width in world units, already divided by the metre scale. */
    @JvmStatic
    fun worldToPixels(world: Float): Float = world * scale
}
