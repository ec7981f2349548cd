/*
 * Told by MapRenderer when a camera animation has run to its end (KNMapControlManager).
 */
package com.brisavik.knsdk.maprender

interface AnimationStopListener {
    fun onAnimStop()
}
