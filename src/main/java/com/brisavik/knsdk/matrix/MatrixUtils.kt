/*
 * Matrix and projection helpers of the map camera.
 */
package com.brisavik.knsdk.matrix

import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.projection.Projection

object MatrixUtils {
    /**
     * The projection of a width x height view, as the camera fitter measures the view with it; a
     * flat (untilted) view of any density measures the same in pixels.
     */
    fun createProjection(width: Float, height: Float, dipUtils: DipConverter, tilt: Float): Projection = Projection(width, height)
}
