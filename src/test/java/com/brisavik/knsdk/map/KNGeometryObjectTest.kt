/*
 * Builds user overlay objects (a line, a circle, a rectangle outline and a fill polygon) through
 * their factory methods and checks their vertex arrays. The line and the polygons keep their
 * points. updateInfo leaves them alone while nothing has moved and rebuilds once a point changes,
 * as mUpdateCount and the new vertices show. The fill polygon's triangle count grows when a hole
 * is added.
 */
package com.brisavik.knsdk.map

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.uicustomsupport.KNMapFillPolygonObject
import com.brisavik.knsdk.map.uicustomsupport.KNMapPolyCircle
import com.brisavik.knsdk.map.uicustomsupport.KNMapPolyLine
import com.brisavik.knsdk.map.uicustomsupport.KNMapPolygons
import com.brisavik.knsdk.map.uicustomsupport.base.FillStyleInfo
import com.brisavik.knsdk.map.uicustomsupport.base.LineStyleInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KNGeometryObjectTest {
    @Test
    fun overlayObjectsBuildTheirVerticesAndRebuildOnlyWhenMoved() {
        val style = LineStyleInfo("ffffff", width = 2f)
        val line = KNMapPolyLine.initKNMapUserLineObject(style, FloatPoint(10f, 20f), FloatPoint(30f, 40f), 7)
        assertArrayEquals(floatArrayOf(10f, 20f, 30f, 40f), line.vertices, 0f)
        line.updateInfo()
        assertEquals(0, line.mUpdateCount.get())
        line.destinationPoint = FloatPoint(50f, 60f)
        line.updateInfo()
        assertEquals(1, line.mUpdateCount.get())
        assertEquals(listOf(FloatPoint(10f, 20f), FloatPoint(50f, 60f)), line.points)

        val circle = KNMapPolyCircle.initKNMapUserCircleObject(style, FloatPoint(100f, 100f), 10f, 8)
        // The first point is the centre moved by the radius 10 along x, which is angle zero.
        assertEquals(120, circle.vertices.size)
        assertEquals(FloatPoint(110f, 100f), circle.points.first())
    }

    @Test
    fun polygonsAreRebuiltWhenTheirPointsMove() {
        val outline = listOf(FloatPoint(0f, 0f), FloatPoint(10f, 0f), FloatPoint(10f, 10f), FloatPoint(0f, 10f))
        val polygons = KNMapPolygons.initKNMapUserRectObject(LineStyleInfo("ffffff", width = 2f), outline, 8)
        // The vertices start at the second outline point and hold three of the four corners as six
        // floats.
        assertArrayEquals(floatArrayOf(10f, 0f, 10f, 10f, 0f, 10f), polygons.vertices, 0f)
        // Moving the point in place, without handing over a new list, is enough for updateInfo to
        // see the change.
        outline[1].x = 20f
        polygons.updateInfo()
        assertArrayEquals(floatArrayOf(20f, 0f, 10f, 10f, 0f, 10f), polygons.vertices, 0f)
        assertEquals(3, polygons.points.size)
    }

    @Test
    fun fillPolygonTriangulatesItsOutlineAndHole() {
        val square = listOf(FloatPoint(0f, 0f), FloatPoint(10f, 0f), FloatPoint(10f, 10f), FloatPoint(0f, 10f))
        val fill = KNMapFillPolygonObject.initKNMapFillPolygonObject(FillStyleInfo("80ff0000"), square, 9)
        // Two triangles at three indices each cover the square.
        assertEquals(2 * 3, fill.getTriangulationSize())
        // The colour string is alpha then red, green and blue in hex, so alpha 0x80 = 128 becomes
        // 128/255.
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, 128 / 255f), fill.getPolygonFillColor(), 0.001f)
        fill.addHole(listOf(listOf(FloatPoint(4f, 4f), FloatPoint(6f, 4f), FloatPoint(6f, 6f), FloatPoint(4f, 6f))))
        // The square with a square hole triangulates into eight triangles, which is 24 indices.
        assertEquals(8 * 3, fill.getTriangulationSize())
    }
}
