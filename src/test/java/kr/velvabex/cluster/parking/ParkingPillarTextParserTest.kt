package kr.velvabex.cluster.parking

import org.junit.Assert.assertEquals
import org.junit.Test

class ParkingPillarTextParserTest {
    @Test
    fun readsFloorAndPillarAndSkipsPlatesAndRanges() {
        assertEquals(PillarFloorHit("B3층", "A-05"), ParkingPillarTextParser.parse("B3\nA-5\n12가3456"))
        // a floor range on a sign is not a floor; a fire-hydrant line is dropped whole
        assertEquals(PillarFloorHit(null, "C-12"), ParkingPillarTextParser.parse("B1~B3\nC-12\n소화전 B2"))
    }

    @Test
    fun aPillarAfterAFloorLikeCodeIsStillRead() {
        assertEquals(PillarFloorHit(null, "D-15"), ParkingPillarTextParser.parse("B02\nD15"))
    }
}
