/*
 * Whether the car-app surface gets the SDK's text canvas (a hidden canvas the debug log is painted
 * into): only in the SDK's debug mode.
 */
package com.brisavik.knsdk.support

import com.brisavik.knsdk.KN_DEBUG_MODE

object CarCanvasSupport {
    fun isEnabled(): Boolean = KN_DEBUG_MODE()
}
