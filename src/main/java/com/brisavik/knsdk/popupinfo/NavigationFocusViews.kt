/*
 * The focusable entries of the bottom menu's custom row that TalkBack walks through in order: an
 * icon button, and a wrapper that makes a group of views one focus stop.
 */
package com.brisavik.knsdk.popupinfo

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton

class NavigationIconButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageButton(context, attrs)

class NavigationFocusWrapper @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    init {
        isFocusable = true
    }
}
