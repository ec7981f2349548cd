/*
 * Checks MapSession.levelOf, which maps a scale to the index of a level whose range holds it,
 * against a three-level table.
 */
package com.brisavik.knsdk.session

import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class MapSessionTest {
    @After
    fun clear() {
        // levelData is shared singleton state, so it is reset after each test.
        MapSession.levelData = null
    }

    @Test
    fun theLevelOfAScaleIsTheFirstWhoseRangeHoldsIt() {
        // no map loaded: level 0
        assertEquals(0, MapSession.levelOf(500f))
        // the levels as poly/poly.info gives them, coarsest first
        MapSession.levelData = MapLevelData(1f, MBR(IntPoint(0, 0), IntPoint(800000, 800000)),
            listOf(MapLevel(16f, 2000f), MapLevel(2f, 16f), MapLevel(0f, 2f)))
        assertEquals(2, MapSession.levelOf(1f))
        // 2.5 lies only in the 2..16 range, the second level.
        assertEquals(1, MapSession.levelOf(2.5f))
        assertEquals(0, MapSession.levelOf(2000f))
    }
}
