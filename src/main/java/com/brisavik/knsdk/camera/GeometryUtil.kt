/*
 * Plane geometry of the renderer's hit and view tests: whether map points lie in the view (grown by
 * a margin), whether two convex outlines overlap (separating axis test), and whether two paths
 * hold the same points.
 */
package com.brisavik.knsdk.camera

import android.graphics.RectF
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.maprender.MapRenderer

object GeometryUtil {

    /** True when the box around points, grown by margin pixels at the camera's zoom, meets the view bounds. */
    fun isInView(camera: CameraState, renderer: MapRenderer, points: List<FloatPoint>?, margin: Int): Boolean {
        if (points.isNullOrEmpty()) return false
        val view = renderer.viewBounds
        val grow = margin * camera.zoom
        return points.minOf { it.x } - grow <= view.max.x && points.maxOf { it.x } + grow >= view.min.x &&
            points.minOf { it.y } - grow <= view.max.y && points.maxOf { it.y } + grow >= view.min.y
    }

    /** True when the convex outlines a and b overlap or touch. */
    fun intersects(a: List<FloatPoint>, b: List<FloatPoint>): Boolean {
        if (a.isEmpty() || b.isEmpty()) return false
        return !hasSeparatingAxis(a, b) && !hasSeparatingAxis(b, a)
    }

    fun intersects(a: List<FloatPoint>, rect: RectF): Boolean = intersects(
        a,
        listOf(
            FloatPoint(rect.left, rect.top), FloatPoint(rect.right, rect.top),
            FloatPoint(rect.right, rect.bottom), FloatPoint(rect.left, rect.bottom)
        )
    )

    fun isSamePath(a: List<*>, b: List<*>): Boolean = a == b

    private fun hasSeparatingAxis(a: List<FloatPoint>, b: List<FloatPoint>): Boolean {
        for (i in a.indices) {
            val p = a[i]
            val q = a[(i + 1) % a.size]
            val axisX = -(q.y - p.y)
            val axisY = q.x - p.x
            if (axisX == 0f && axisY == 0f) continue
            val minA = a.minOf { it.x * axisX + it.y * axisY }
            val maxA = a.maxOf { it.x * axisX + it.y * axisY }
            val minB = b.minOf { it.x * axisX + it.y * axisY }
            val maxB = b.maxOf { it.x * axisX + it.y * axisY }
            if (maxA < minB || maxB < minA) return true
        }
        return false
    }
}
