/*
 * Encodes lines in the form the decoder reads and checks what MeshGeometryDecoder returns. For a
 * line, that is points relative to the map centre plus a bounding box. For a polygon, it is which
 * ring edges count as borders once edges along the mesh rectangle are dropped. The decoder runs at
 * scale 1, with centre (309000, 552000) and mesh rectangle (309000, 552000) to (311000, 554000).
 */
package com.brisavik.knsdk.meshgeometry

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.knmapobject.KNMapLayerObjectGeometryType
import com.brisavik.knsdk.overlays.LineObject
import com.brisavik.knsdk.overlays.PolygonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class MeshGeometryDecoderTest {
    private val center = IntPoint(309000, 552000)
    private val decoder = MeshGeometryDecoder(1f, center, MBR(IntPoint(309000, 552000), IntPoint(311000, 554000)))

    // A compressed line as the map server writes it: per point one varint of the paired zigzag
    // x/y deltas, after its byte length as a little-endian ushort.
    private fun compressed(vararg points: Int): ByteArray {
        val line = ByteArrayOutputStream()
        var px = 0
        var py = 0
        for (i in points.indices step 2) {
            // Each delta is zigzag-encoded so that small negatives stay small: -200 becomes 399
            // and 500 becomes 1000.
            val t = ((points[i] - px) shl 1 xor ((points[i] - px) shr 31)).toLong()
            val a = ((points[i + 1] - py) shl 1 xor ((points[i + 1] - py) shr 31)).toLong()
            // The two values are joined by Cantor pairing. For the second point, t = 1000 and a =
            // 399 give 1399 × 1400 / 2 + 1000 = 980300.
            var v = (t + a) * (t + a + 1) / 2 + t
            do {
                // Seven bits go into each byte, lowest first, with the high bit set while more
                // bytes follow.
                line.write(((v and 0x7F) or (if (v > 0x7F) 0x80 else 0)).toInt())
                v = v shr 7
            } while (v > 0)
            px = points[i]
            py = points[i + 1]
        }
        return byteArrayOf(line.size().toByte(), (line.size() shr 8).toByte()) + line.toByteArray()
    }

    @Test
    fun decodesACompressedLineRelativeToTheMapCentre() {
        val bytes = compressed(309000, 552000, 309500, 551800, 309250, 552400)
        val line = decoder.decodeObject(KNMapLayerObjectGeometryType.CompressLineString, ByteReader(bytes)) as LineObject

        assertArrayEquals(floatArrayOf(0f, 0f, 500f, -200f, 250f, 400f), line.poly, 0f)
        // The expected box ends one unit past the largest x and y.
        assertEquals(MBR(IntPoint(309000, 551800), IntPoint(309501, 552401)), line.mbr)
    }

    @Test
    fun polygonEdgesOnTheMeshBoundaryAreNoBorders() {
        // one ring, then no explicit borders (count 0)
        val bytes = byteArrayOf(1) + compressed(309000, 552000, 311000, 552000, 311000, 553000, 310000, 553500) + byteArrayOf(0, 0)
        val polygon = decoder.decodeObject(KNMapLayerObjectGeometryType.CompressPolygon, ByteReader(bytes)) as PolygonObject

        assertArrayEquals(floatArrayOf(0f, 0f, 2000f, 0f, 2000f, 1000f, 1000f, 1500f), polygon.poly, 0f)
        // the bottom and right edges lie on the mesh's edge; the two inner edges stay
        assertArrayEquals(shortArrayOf(3, 2, 0, 3), polygon.borderIdcList)
        assertEquals(null, polygon.borders)
    }
}
