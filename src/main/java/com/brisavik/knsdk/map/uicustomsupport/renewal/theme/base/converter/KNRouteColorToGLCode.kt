/*
 * Turns an ARGB colour int into the GL colour code of a route theme: red, green and blue from 0 to 1.
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.converter

import android.graphics.Color
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme

object KNRouteColorToGLCode {
    fun glToCode(colorInt: Int): FloatArray =
        floatArrayOf(Color.red(colorInt) / 255f, Color.green(colorInt) / 255f, Color.blue(colorInt) / 255f)

    /** Writes the code of [color] into the theme's GLToColor slot [type] (a GLToColor slot constant). */
    fun typeToGlToCode(type: Int, color: Int, theme: KNMapRouteTheme) {
        glToCode(color).copyInto(theme.glColorInfo.findColorArray(type, false, false))
    }
}
