package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate

/** Follows a camera animation: each step, its end and its cancellation. */
interface KNCameraUpdateAnimationObserver {
    fun onMoveUpdate(cameraUpdateTarget: KNMapCameraUpdate?, syncCamera: CameraState?, finishMove: Int)
    fun onMoveFinish(cameraUpdate: KNMapCameraUpdate?)
    fun onCancel(cameraUpdate: KNMapCameraUpdate?)
}
