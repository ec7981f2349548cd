/*
 * Clears the renderer's pending job, then asks its update command to refresh.
 */
package com.brisavik.knsdk.maprender

class RendererRefreshTask(private val renderer: MapRenderer) {
    fun run() {
        renderer.renderJob = null
        renderer.renderUpdateCommand?.onUpdateRenderer(960)
    }
}
