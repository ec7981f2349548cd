package com.brisavik.knsdk.map.knmapview.idl

import android.graphics.Bitmap

/** Receives the snapshot of the map view (snapView), or the news that it could not be read. */
interface KNMiniMapImageLoadListener {
    fun loadSuccess(bitmap: Bitmap)
    fun loadFailed()
}
