package com.brisavik.knsdk.session

import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class MapSessionTest {
    @After
    fun clear() {
        MapSession.levelData = null
    }

    @Test
    fun theLevelOfAScaleIsTheFirstWhoseRangeReachesIt() {
        // no map loaded: level 0
        assertEquals(0, MapSession.levelOf(500f))
        MapSession.levelData = MapLevelData(1f, MBR(IntPoint(0, 0), IntPoint(800000, 800000)),
            listOf(MapLevel(0f, 2f), MapLevel(2f, 16f), MapLevel(16f, 2000f)))
        assertEquals(0, MapSession.levelOf(1f))
        assertEquals(1, MapSession.levelOf(2.5f))
        assertEquals(2, MapSession.levelOf(2000f))
        // past the last range the camera stays on the last level
        assertEquals(2, MapSession.levelOf(2500f))
    }
}
