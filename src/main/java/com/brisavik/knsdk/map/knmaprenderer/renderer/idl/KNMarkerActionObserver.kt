package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker

/** Told by the renderer of a hit on a marker (or its callout bubble), a miss, and a finished marker move. */
interface KNMarkerActionObserver {
    fun onClick(marker: KNMapMarker, isCalloutBubbleSelected: Boolean)
    fun onMissClick()
    fun finishMoveMarker(marker: KNMapMarker)
}
