package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

/** Told, after the manager has taken the new map bounds, that a camera move has finished. */
interface MbrCallback {
    fun onMoveFinish()
}
