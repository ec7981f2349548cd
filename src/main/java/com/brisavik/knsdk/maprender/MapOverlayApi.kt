/*
 * What an overlay marker tells the renderer that shows it: MapRenderer sets itself as each added
 * marker's markerPriorityUpdateListener, so a priority change re-sorts its markers (snapshotMarkerSeals).
 */
package com.brisavik.knsdk.maprender

interface MapOverlayApi {
    fun snapshotMarkerSeals()
}
