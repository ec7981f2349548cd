/*
 * Converts dp and metre sizes to screen pixels for the display of a context, and tells the
 * renderers what kind of screen they draw on.
 */
package com.brisavik.knsdk.actor

import android.content.Context
import android.telephony.TelephonyManager
import com.brisavik.knsdk.KN_DEBUG_MODE
import android.util.TypedValue

class DipConverter(context: Context, val isTablet: Boolean = false) {

    private val metrics = context.resources.displayMetrics

    /** Pixels per dp of this display. */
    val scale: Float = metrics.density

    val displayWidth: Float = metrics.widthPixels.toFloat()

    val displayHeight: Float = metrics.heightPixels.toFloat()

    val isHighDensity: Boolean = metrics.density >= 2.0f

    val isLargeScreen: Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    /** Set by the host when the map scales with the view size rather than the density. */
    var isAdaptiveScale: Boolean = false

    /** Set by the host when the map keeps one fixed scale. */
    var isFixed: Boolean = false

    /** Overlap checks of labels grow each box by its margin when set. */
    var useInflatedOverlap: Boolean = isLargeScreen

    fun useLabelMargin(): Boolean = isTablet || isLargeScreen

    fun displayScale(): Float = scale

    fun dipToPx(dip: Float): Float = dip * scale

    fun pxToDp(px: Float): Float = px / scale

    fun dpToPx(dp: Float): Float = dipToPx(dp)

    fun spToPx(sp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics)

    fun dipToPixel(dip: Float): Float = dipToPx(dip)

    fun dipToPixels(dip: Float): Float = dipToPx(dip)

    fun toPixel(dip: Float): Float = dipToPx(dip)

    /** GL line width in pixels, never below one pixel. */
    fun toLineWidth(dip: Float): Float = maxOf(dipToPx(dip), 1.0f)

    /** A metre on the map is drawn as one dp. */
    fun meterToPx(meter: Float): Float = dipToPx(meter)

    /** Doubles the render-update delays a map control manager asks for. */
    var doubleRenderDelay: Boolean = false

    /** Camera moves run on the calling thread even for a view that is not a KNGlMapView. */
    var isGlEnabled: Boolean = false

    /** Zoom limits come from the user's zoom range rather than the map levels. */
    var isCustomScaleEnabled: Boolean = false

    /** The telephony service, whose phone type tells a phone from a display-only device. */
    val telephonyManager: TelephonyManager? = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /** The debug log is painted into the car canvas in the SDK's debug mode. */
    fun isDebugViewEnabled(): Boolean = KN_DEBUG_MODE()
}
