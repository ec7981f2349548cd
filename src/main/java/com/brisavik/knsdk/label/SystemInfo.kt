/*
 * The platform facts the route layer checks before picking its shaders.
 */
package com.brisavik.knsdk.label

import android.os.Build

object SystemInfo {
    /** The device's API level (SDK_INT). */
    @JvmStatic
    val apiLevel: Int
        get() = Build.VERSION.SDK_INT
}
