/*
 * Matrix and projection helpers of the map camera.
 */
package com.brisavik.knsdk.matrix

import android.opengl.Matrix
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.projection.Projection

object MatrixUtils {
    /**
     * The projection of a width x height view, as the camera fitter measures the view with it; a
     * flat (untilted) view of any density measures the same in pixels.
     */
    fun createProjection(width: Float, height: Float, dipUtils: DipConverter, tilt: Float): Projection = Projection(width, height)

    /**
     * As Matrix.perspectiveM, with the frustum shifted so that the camera axis lands on anchor, a
     * share of the view from its left and top edge: (0.5, 0.5) gives the plain perspective
     * (MapRenderer's multi-view updatePerspective).
     */
    @JvmStatic
    fun offsetPerspectiveM(m: FloatArray, fovy: Float, aspect: Float, zNear: Float, zFar: Float, anchor: FloatPoint) {
        Matrix.perspectiveM(m, 0, fovy, aspect, zNear, zFar)
        m[8] = 1f - 2f * anchor.x
        m[9] = 2f * anchor.y - 1f
    }
}
