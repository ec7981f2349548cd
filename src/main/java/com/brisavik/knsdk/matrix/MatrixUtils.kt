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
     * The projection of a width x height view, as the camera fitter measures the view with it: a
     * pixel counts as the renderer draws it at zoom 1 from the view's centre to its edge, the view
     * showing width * zoom / (2 * scale) map units (1.3 times fewer on a large screen), half each
     * side. The fitter measures the flat view (tilt 0).
     */
    fun createProjection(width: Float, height: Float, dipUtils: DipConverter, tilt: Float): Projection =
        Projection(width, height, 1f / (4f * dipUtils.scale * (if (dipUtils.isLargeScreen) 1.3f else 1f)))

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
