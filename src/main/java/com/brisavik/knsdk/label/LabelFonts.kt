/*
 * The two fonts every label is drawn with, registered once by the renderer (MapRenderer) from the
 * SDK's font resources.
 */
package com.brisavik.knsdk.label

import android.graphics.Typeface

object LabelFonts {
    @Volatile
    var medium: Typeface? = null
        private set

    @Volatile
    var semibold: Typeface? = null
        private set

    @JvmStatic
    fun setFonts(medium: Typeface, semibold: Typeface) {
        this.medium = medium
        this.semibold = semibold
    }
}
