/*
 * The SDK's debug log: lines go to logcat under the tag KNSDK while the host app is debuggable.
 */
package com.brisavik.knsdk

import android.content.pm.ApplicationInfo
import android.util.Log

fun KN_DEBUG_MODE(): Boolean =
    KNSDK.isAppContextReady() && (KNSDK.appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

fun KNLog(msg: String) {
    if (KN_DEBUG_MODE()) Log.d("KNSDK", msg)
}
