/*
 * Provides View and TextView extensions that take dimension resource ids, convert them to pixels
 * and apply them as size, margin, padding or text size. A null argument leaves that value as it
 * is. Size and margin changes are written back through layoutParams so the view lays itself out
 * again.
 */
package com.brisavik.knsdk.popupinfo

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DimenRes

fun View.setSizeDimens(
    @DimenRes width: Int? = null,
    @DimenRes height: Int? = null
) {
    // When the view has no layoutParams yet, the call does nothing.
    layoutParams?.let { lp ->
        width?.let { lp.width = resources.getDimensionPixelSize(it) }
        height?.let { lp.height = resources.getDimensionPixelSize(it) }
        layoutParams = lp
    }
}

fun View.applyMargins(
    @DimenRes start: Int? = null,
    @DimenRes top: Int? = null,
    @DimenRes end: Int? = null,
    @DimenRes bottom: Int? = null,
    @DimenRes left: Int? = null,
    @DimenRes right: Int? = null
) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
        start?.let { marginStart = resources.getDimensionPixelSize(it) }
        top?.let { topMargin = resources.getDimensionPixelSize(it) }
        end?.let { marginEnd = resources.getDimensionPixelSize(it) }
        bottom?.let { bottomMargin = resources.getDimensionPixelSize(it) }
        left?.let { leftMargin = resources.getDimensionPixelSize(it) }
        right?.let { rightMargin = resources.getDimensionPixelSize(it) }
        // Reassigning the params makes the view request a new layout. If the params are not
        // MarginLayoutParams, the whole block is skipped.
        this@applyMargins.layoutParams = this
    }
}

fun View.applyPadding(
    @DimenRes left: Int? = null,
    @DimenRes top: Int? = null,
    @DimenRes right: Int? = null,
    @DimenRes bottom: Int? = null,
    @DimenRes start: Int? = null,
    @DimenRes end: Int? = null
) {
    // Passing any start or end value selects relative padding, and left and right are then
    // ignored. For example, applyPadding(left = a, start = b) sets start to b and does not use a.
    if (start != null || end != null) {
        val newPaddingStart = resolveDimenPixelSize(start) ?: paddingStart
        val newPaddingTop = resolveDimenPixelSize(top) ?: paddingTop
        val newPaddingEnd = resolveDimenPixelSize(end) ?: paddingEnd
        val newPaddingBottom = resolveDimenPixelSize(bottom) ?: paddingBottom
        setPaddingRelative(newPaddingStart, newPaddingTop, newPaddingEnd, newPaddingBottom)
    } else {
        val newPaddingLeft = resolveDimenPixelSize(left) ?: paddingLeft
        val newPaddingTop = resolveDimenPixelSize(top) ?: paddingTop
        val newPaddingRight = resolveDimenPixelSize(right) ?: paddingRight
        val newPaddingBottom = resolveDimenPixelSize(bottom) ?: paddingBottom
        setPadding(newPaddingLeft, newPaddingTop, newPaddingRight, newPaddingBottom)
    }
}

fun TextView.setTextSizeRes(@DimenRes dimen: Int) {
    // The dimension is already in pixels, so the PX unit keeps the text from being scaled a second
    // time.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(dimen).toFloat())
}

fun View.setPaddingRes(@DimenRes dimen: Int) {
    val p = resources.getDimensionPixelSize(dimen)
    setPadding(p, p, p, p)
}

/**
 * A null id gives null, which lets callers fall back to the current value with ?:.
 */
fun View.resolveDimenPixelSize(@DimenRes dimen: Int?) = dimen?.let { resources.getDimensionPixelSize(it) }
