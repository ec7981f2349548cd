/*
 * A one-line text that scrolls sideways when it is wider than the view: a horizontal row holding
 * one text child, whose size (textSizeUnit, textSizeValue) and colour the owner sets on the
 * children. resetMarquee starts the scroll again from the beginning.
 */
package com.brisavik.knsdk.ui.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.LinearLayout

class KNMarqueeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val textView = KNTextView(context).apply {
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
        isSelected = true
    }

    var textSizeUnit: Int = 0
    var textSizeValue: Float = 0f

    var text: CharSequence?
        get() = textView.text
        set(value) {
            textView.text = value
        }

    init {
        orientation = HORIZONTAL
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setTextColor(color: Int) {
        textView.setTextColor(color)
    }

    fun resetMarquee() {
        textView.isSelected = false
        textView.isSelected = true
    }
}
