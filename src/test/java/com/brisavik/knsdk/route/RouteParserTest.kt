/*
 * Builds a little-endian link tile by hand and checks that RouteParser turns it into a link map
 * keyed by the link id as a string, with cumulative point distances and the section camera
 * attached to its link. The bytes must follow the parser's read order exactly, so a change to any
 * field's order or width in the parser needs the same change here.
 */
package com.brisavik.knsdk.route

import com.brisavik.knsdk.sectioncamera.SegmentGuidance
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RouteParserTest {

    @Test
    fun linkTileGivesLinksWithTheirSectionCameras() {
        // The buffer is larger than the record, and the parser is given the whole array, trailing
        // bytes included.
        val b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(1).putInt(1)                                   // version, one link
        b.putLong(100).putLong(-1).putLong(5).putLong(6)        // forward id only, its nodes
        b.put(byteArrayOf(1, 2, 3, 4, 5, 6, 1)).putShort(3)     // classes, 3 points
        b.putInt(0).putInt(0).putInt(0).putInt(30).putInt(40).putInt(30)
        b.put(1).putLong(100).putShort(2)                       // one height group
        b.put(0)                                                // no backward link record
        b.put(1).putInt(7)                                      // safety 7 on the forward link
        b.put(0)
        b.putInt(1)                                             // one safety item:
        b.putInt(7).putLong(100).put(7).putShort(93).putShort(0).putInt(40).putInt(30)
        b.putShort(80).put(1).put(1).putInt(1).put(1).putInt(500).put(1).putLong(100)

        val parser = RouteParser(b.array())

        val link = parser.linkMap["100"] as RouteLink
        // The -1 written as the backward id next to the forward id 100 must produce no map entry.
        assertNull(parser.linkMap["-1"])
        // Running sums of the segment lengths: 0, then 0 + 30, then 30 + 40.
        assertEquals(listOf(0, 30, 70), link.distances)
        assertEquals(listOf(7), link.safetyIds)
        val section = link.safeties!!.single() as SegmentGuidance
        assertEquals(80, section.speedLimit.toInt())
        // The path's link id comes from the final putLong(100) of the safety item.
        assertEquals(listOf(100L), section.groups.single().paths.single().linkIds)
        assertEquals(1, parser.safeties.size)
    }
}
