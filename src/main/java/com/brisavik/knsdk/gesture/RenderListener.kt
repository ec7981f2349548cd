/*
 * Asks the map for a redraw: overlay objects and the renderer hold one (KNMapControlManager) and
 * call it when they change. onUpdateRenderer keeps rendering for delay frames' worth of time;
 * onDelayedRenderUpdate asks for one after delayTime milliseconds.
 */
package com.brisavik.knsdk.gesture

interface RenderListener {
    fun onUpdateRenderer(delay: Int)

    fun onDelayedRenderUpdate(delayTime: Long)
}
