package com.brisavik.knsdk.gl

import com.brisavik.knsdk.common.util.FloatPoint
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer

class PolylineBuilderTest {
    @Test
    fun rightAngleGetsTwoQuadsAndAJointWithRunningLengths() {
        val points = listOf(FloatPoint(1f, 1f), FloatPoint(3f, 1f), FloatPoint(3f, 4f))
        val (lengths, vertices) = buildLineArrays(points, 0, true, null, false)
        // quad 1->2 (24 floats) + joint at (3,1) and quad 2->3 (48 floats)
        assertEquals(72, vertices.size)
        // first vertex: end of the first segment, left of the direction (1,0)
        assertArrayEquals(floatArrayOf(3f, 1f, 0f, 1f), vertices.sliceArray(0..3), 1e-6f)
        // third joint vertex carries the joint normal, opposite to the left turn: (1,-1)/sqrt(2)
        assertArrayEquals(floatArrayOf(3f, 1f, 0.70710677f, -0.70710677f), vertices.sliceArray(32..35), 1e-6f)
        // last vertex: end of the second segment, right of the direction (0,1)
        assertArrayEquals(floatArrayOf(3f, 4f, 1f, -0f), vertices.sliceArray(68..71), 1e-6f)
        assertArrayEquals(floatArrayOf(2f, 0f, 0f, 2f, 0f, 2f, 2f, 0f, 0f, 2f, 0f, 2f, 5f, 0f, 0f, 5f, 0f, 5f), lengths, 0f)
    }

    @Test
    fun zeroPointBreaksTheLineAndSkippedTypesGiveNothing() {
        val points = listOf(FloatPoint(1f, 1f), FloatPoint(3f, 1f), FloatPoint(), FloatPoint(5f, 5f), FloatPoint(7f, 5f))
        val (_, vertices) = buildLineArrays(points, 0, true, null, false)
        // plain quads, no joint across the break: the first segment (written again at index 1,
        // whose next point is the break), then the segment after the break
        assertEquals(72, vertices.size)
        assertArrayEquals(vertices.sliceArray(0..23), vertices.sliceArray(24..47), 0f)
        assertArrayEquals(floatArrayOf(7f, 5f, 0f, 1f), vertices.sliceArray(48..51), 1e-6f)
        var called = false
        val empty = buildLineArrays(points, 20, false, { _, _ -> called = true }, false)
        assertEquals(0, empty.second.size)
        assertEquals(true, called)
    }

    @Test
    fun lengthsMatchTheByteBuilderAcrossABreak() {
        val points = listOf(FloatPoint(1f, 1f), FloatPoint(4f, 5f), FloatPoint(4f, 8f), FloatPoint(), FloatPoint(5f, 5f), FloatPoint(8f, 9f))
        val (lengths, _) = buildLineArrays(points, 0, true, null, false)
        val bytes = buildLineBytes(points, 0, true, null, false, ByteBuffer.allocate(1024), ByteBuffer.allocate(1024)).first
        val fromBytes = FloatArray(lengths.size).also { ByteBuffer.wrap(bytes).asFloatBuffer().get(it) }
        assertArrayEquals(fromBytes, lengths, 0f)
    }
}
