/*
 * Draws one route arrow: the four vertices MapRenderer.drawRouteArrow bound, as a strip, with the
 * model matrix it placed the arrow with.
 */
package com.brisavik.knsdk.drawable

import android.opengl.GLES20

class ArrowDrawer {
    fun render() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }
}
