/*
 * Checks KNMapLineClipping against the square from 0 to 10. A two-point line whose goal lies
 * outside the square has its last point moved onto the square's edge, both in position and in the
 * flat x, y vertexBuffer. A second call with true puts the goal back.
 */
package com.brisavik.knsdk.map.uicustomsupport

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.map.uicustomsupport.utils.KNMapLineClipping
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KNMapLineClippingTest {
    @Test
    fun aGuideLineLeavingTheViewIsCutAtItsEdgeAndResetToItsGoal() {
        val clipping = KNMapLineClipping().apply { xMin = 0f; yMin = 0f; xMax = 10f; yMax = 10f }
        val goal = FloatPoint(20f, 5f)
        val line = KNMapPolyline(listOf(FloatPoint(5f, 5f), goal))

        // From (5, 5) toward (20, 5) the line crosses x = 10 at y = 5, so (10, 5) replaces the
        // goal.
        clipping.clipLine(goal, line, false)
        assertEquals(listOf(FloatPoint(5f, 5f), FloatPoint(10f, 5f)), line.position)
        assertArrayEquals(floatArrayOf(5f, 5f, 10f, 5f), line.vertexBuffer, 0f)

        clipping.clipLine(goal, line, true)
        assertEquals(goal, line.position.last())
    }

    @Test
    fun aGuideLineLeavingThroughTheTopIsCutAtTheTopEdge() {
        val clipping = KNMapLineClipping().apply { xMin = 0f; yMin = 0f; xMax = 10f; yMax = 10f }
        val goal = FloatPoint(5f, 20f)
        val line = KNMapPolyline(listOf(FloatPoint(5f, 5f), goal))

        clipping.clipLine(goal, line, false)
        // Here the goal lies past yMax, so the cut lands on y = 10 at (5, 10).
        assertEquals(listOf(FloatPoint(5f, 5f), FloatPoint(5f, 10f)), line.position)
    }
}
