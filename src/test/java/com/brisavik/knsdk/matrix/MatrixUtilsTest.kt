/*
 * Checks MatrixUtils.offsetPerspectiveM against android.opengl.Matrix.perspectiveM. With a centred
 * anchor the two matrices must match. With an off-centre anchor, a point on the camera axis must
 * project onto the anchor's screen position.
 */
package com.brisavik.knsdk.matrix

import android.opengl.Matrix
import com.brisavik.knsdk.common.util.FloatPoint
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatrixUtilsTest {
    @Test
    fun theCameraAxisIsProjectedOntoTheAnchor() {
        val plain = FloatArray(16)
        Matrix.perspectiveM(plain, 0, 50f, 1.5f, 26.8f, 4000f)
        val centred = FloatArray(16)
        MatrixUtils.offsetPerspectiveM(centred, 50f, 1.5f, 26.8f, 4000f, FloatPoint(0.5f, 0.5f))
        assertArrayEquals(plain, centred, 1e-6f)

        // anchor a quarter from the left and three quarters down: a point on the axis lands there
        val m = FloatArray(16)
        MatrixUtils.offsetPerspectiveM(m, 50f, 1.5f, 26.8f, 4000f, FloatPoint(0.25f, 0.75f))
        val clip = FloatArray(4)
        Matrix.multiplyMV(clip, 0, m, 0, floatArrayOf(0f, 0f, -500f, 1f), 0)
        // Dividing by w gives NDC. (ndc + 1) / 2 turns x into a fraction from the left, and (1 -
        // ndc) / 2 turns y into a fraction from the top, since NDC y points up.
        val ndcX = clip[0] / clip[3]
        val ndcY = clip[1] / clip[3]
        assertEquals(0.25f, (ndcX + 1f) / 2f, 1e-5f)
        assertEquals(0.75f, (1f - ndcY) / 2f, 1e-5f)
    }
}
