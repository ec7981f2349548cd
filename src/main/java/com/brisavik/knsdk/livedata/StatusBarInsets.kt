/*
 * The status bar's height over a view, from the window insets the view was given (0 before it is
 * attached or when the window draws no status bar).
 */
package com.brisavik.knsdk.livedata

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

internal object StatusBarInsets {
    fun getHeight(view: View): Int =
        ViewCompat.getRootWindowInsets(view)?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0

    fun getTopInset(view: View): Int = getHeight(view)

    fun topInset(view: View): Int = getHeight(view)
}
