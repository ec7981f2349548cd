/*
 * The camera fitter's mapping of a view of width x height pixels onto the map plane. Made by
 * MatrixUtils.createProjection it measures the view as the renderer draws it: project turns a
 * pixel into unit map units (the renderer's centre-to-edge extent at zoom 1), while projectPoint
 * leaves a map point where it is; setCenter then puts a map point at the view's middle at a zoom
 * (map units per pixel), and points are taken relative to that middle.
 */
package com.brisavik.knsdk.projection

import com.brisavik.knsdk.common.util.FloatPoint

class Projection(val width: Float, val height: Float, private val unit: Float) {
    private var center: FloatPoint? = null
    private var zoom = 1f

    /** Writes the projection of (x, y) into out. */
    fun project(x: Float, y: Float, out: FloatPoint) {
        val c = center
        if (c == null) {
            out.x = x * unit
            out.y = y * unit
        } else {
            out.x = c.x + (x - width / 2f) * zoom
            out.y = c.y + (y - height / 2f) * zoom
        }
    }

    fun projectPoint(point: FloatPoint): FloatPoint =
        if (center == null) FloatPoint(point.x, point.y) else FloatPoint().also { project(point.x, point.y, it) }

    companion object {
        fun setCenter(projection: Projection, center: FloatPoint, zoom: Float) {
            projection.center = FloatPoint(center.x, center.y)
            projection.zoom = zoom
        }
    }
}
