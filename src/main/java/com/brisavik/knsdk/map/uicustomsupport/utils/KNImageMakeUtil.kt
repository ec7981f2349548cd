/*
 * Returns a bitmap for an image id. It first asks the map manager for one stored under that id and
 * public flag, and renders the given view only when none comes back.
 */
package com.brisavik.knsdk.map.uicustomsupport.utils

import android.graphics.Bitmap
import android.view.View
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.ViewBitmapRenderer

object KNImageMakeUtil {

    fun makeViewToImage(objView: View, imageId: Int, isPublic: Boolean = false): Bitmap? {
        var bmp: Bitmap? = KNSDK.mapManager?.getMapBitmap(imageId, isPublic)
        if (bmp != null) {
            return bmp
        }

        bmp = ViewBitmapRenderer.renderView(objView, imageId)

        return bmp
    }

}
