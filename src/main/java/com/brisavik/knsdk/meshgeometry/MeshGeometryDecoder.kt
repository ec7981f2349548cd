/*
 * Turns one map mesh's binary geometry into render objects. decodeObject reads the fields for a
 * geometry type from a ByteReader in a fixed order: an optional height byte, then point data, then
 * border records, then optional extra points. It passes the decoded arrays to buildPolygon or
 * buildBuilding, which pack them into one float array with a bounding box and index lists. Decoded
 * coordinates come out as (raw - mapCenter * scale) / scale, so they are relative to mapCenter,
 * while each returned MBR is shifted back into absolute units. Building geometry holds four
 * 4-float vertices per outline point.
 */
package com.brisavik.knsdk.meshgeometry

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.arrays.StrideBounds
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.knmapobject.KNMapLayerObjectGeometryType
import com.brisavik.knsdk.overlays.Border
import com.brisavik.knsdk.overlays.BorderFactory
import com.brisavik.knsdk.overlays.BuildingObject
import com.brisavik.knsdk.overlays.IndexTable
import com.brisavik.knsdk.overlays.LineObject
import com.brisavik.knsdk.overlays.MapObject
import com.brisavik.knsdk.overlays.PolygonObject
import com.brisavik.knsdk.overlays.SymbolObject
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Per-mesh context for every decodeObject call. scale divides the raw stream integers into map
 * units. mapCenter is the origin that decoded coordinates are made relative to. meshMbr is the
 * mesh's absolute box, which buildPolygon uses for its boundary-edge test and the center-relative
 * symbol types use as their origin.
 */
class MeshGeometryDecoder(
    val scale: Float,
    val mapCenter: IntPoint,
    val meshMbr: MBR
) {
    /**
     * Stateless helpers that decodeObject calls one after another. Each reader advances the shared
     * ByteReader past its own fields, so calling them in a different order than decodeObject does
     * would misread every field that follows.
     */
    companion object GeometryDecoder {
        /**
         * Result of buildPolygon. poly holds every ring's (x, y) pairs back to back, followed by
         * any extra points. mbr is the absolute box of the ring points only. borderIdcList holds
         * point-index pairs, one pair for each edge kept as a border.
         */
        data class PolyData(val poly: FloatArray, val mbr: MBR, val borderIdcList: ShortArray)

        /**
         * Result of buildBuilding. poly holds 16 floats per outline point, as four (x, y, z,
         * shade) vertices, plus any appended extra vertices. wallIdx and roofLineIdx hold one
         * index array per input ring, and the indices count 4-float vertices.
         */
        data class BuildingData(val poly: FloatArray, val mbr: MBR, val wallIdx: IndexTable, val roofLineIdx: IndexTable)

        /**
         * Reads arraySize bytes of packed points and returns (x, y) pairs relative to mapCenter.
         * The running sums start at -mapCenter * scale, so the first delta acts as an absolute raw
         * coordinate and each later delta is added to the previous point, all in raw units. A
         * varint cut short by arraySize still yields a point from the bits already read.
         */
        fun decodeCompressedLine(bytes: ByteArray, arraySize: Int, scale: Float, mapCenter: IntPoint): FloatArray {
            var aValue = -mapCenter.x * scale
            var bValue = -mapCenter.y * scale
            val decodePointList = ArrayList<Float>()
            /**
             * cursor walks the byte array. Each pass of the outer loop consumes one varint and
             * emits one point, so the output holds two floats per varint.
             */
            var cursor = 0
            // Each point is a varint that unpacks into two zigzag-encoded deltas.
            while (cursor < arraySize) {
                var value: Long = 0
                var shift = 0
                // Little-endian base-128: the low seven bits of each byte fill the next seven bits
                // of value, and a byte below 128 ends the number. Example: bytes 0x85 0x01 give 5
                // | (1 shl 7) = 133.
                while (cursor < arraySize) {
                    val byteValue = bytes[cursor++].toInt()
                    val maskedByte = byteValue and 0xff
                    if (maskedByte == -1) {
                        break
                    }
                    value = value or ((maskedByte and 0x7f).toLong() shl shift)
                    shift += 7
                    if (maskedByte < 128) {
                        break
                    }
                }
                // Inverts the Cantor pairing: w is the largest integer with w * (w + 1) / 2 <=
                // value. For every value in row w, 8 * value + 5 lies strictly between (2w + 1)^2
                // and (2w + 3)^2, so truncating quotient gives exactly w. Example: value 4 gives
                // sqrt(37) = 6.08, quotient 2.54, w = 2.
                val quotient = 0.5 * (sqrt((8 * value + 5).toDouble()) - 1)
                val w = quotient.toInt()
                // t is the position within row w and a is what remains of w, giving the two zigzag
                // codes. For value 4, t = 4 - 3 = 1 and a = 2 - 1 = 1.
                val t = (value - (1L + w) * w / 2).toInt()
                val a = w - t
                // Zigzag decoding maps 0, 1, 2, 3 to 0, -1, 1, -2. t drives x and a drives y, so
                // value 4 steps by -1 on both axes, value 1 gives (0, -1) and value 2 gives (-1,
                // 0).
                aValue += (t shr 1) xor -(t and 1)
                bValue += (a shr 1) xor -(a and 1)
                // Only the output is divided by scale. The running sums stay in raw units, so the
                // division's rounding never carries into later points.
                decodePointList.add(aValue / scale)
                decodePointList.add(bValue / scale)
            }
            return decodePointList.toFloatArray()
        }

        /**
         * Reads a UShort border count, then that many border records. Each record's header byte is
         * split into decimal digits: the ones digit picks the type (0, 1 and 2 become 4, 5 and 6,
         * anything else becomes 0), and the tens digit picks how the count and indices are stored.
         * Records with a zero count, or with a tens digit other than 0, 1 or 2, are dropped
         * without reading any indices. The result can therefore be an empty array rather than
         * null.
         */
        fun decodeBorders(byteReader: ByteReader): Array<Border>? {
            // A zero count returns null, not an empty array, and decodeObject stores that result
            // directly as the object's borders.
            val borderCount = byteReader.readUShort().toInt() and 65535
            if (borderCount == 0) {
                return null
            }
            val borderList = ArrayList<Border>()
            if (borderCount > 0) {
                var idx = 0
                while (idx < borderCount) {
                    val byte = byteReader.readByte()
                    var byteValue = byte / 10
                    val byteValueMod = byte % 10
                    val border = when (byteValueMod) {
                        0 -> 4
                        1 -> 5
                        2 -> 6
                        else -> 0
                    }
                    // Tens digit 0 stores the count as an Int, 1 as an unsigned 16-bit value and 2
                    // as an unsigned byte. Example: header 21 means type 5, a one-byte count and
                    // one-byte indices. A negative header byte gives negative digits and falls to
                    // the zero cases.
                    val cntValue = when (byteValue) {
                        0 -> byteReader.readInt()
                        1 -> byteReader.readUShort().toInt() and 65535
                        2 -> byteReader.readByte().toInt() and 255
                        else -> 0
                    }
                    if (cntValue > 0) {
                        // BorderFactory.create sizes the index array to cntValue, and the loops
                        // below read exactly one value into every slot.
                        val borderIdx = BorderFactory.create(cntValue)
                        borderIdx.type = border
                        // Indices are point numbers into buildPolygon's (x, y) array. With tens
                        // digit 2 each index is one unsigned byte (0 to 255); with digits 0 and 1
                        // each is a signed 16-bit value taken as read.
                        if (byteValue == 2) {
                            for (i in borderIdx.indices.indices) {
                                borderIdx.indices[i] = (byteReader.readByte().toInt() and 255).toShort()
                            }
                        } else {
                            for (i in borderIdx.indices.indices) {
                                borderIdx.indices[i] = byteReader.readShort()
                            }
                        }
                        borderList.add(borderIdx)
                    }
                    idx += 1
                }
            }
            return borderList.toTypedArray()
        }

        /**
         * Same record layout as decodeBorders, used for building objects. Each index is multiplied
         * by 4 because building geometry stores four vertices per outline point, so outline point
         * k starts at vertex 4k. Example: a stored 3 becomes vertex 12.
         */
        fun decodeBorderList(byteReader: ByteReader): Array<Border>? {
            val borderCount = byteReader.readUShort().toInt() and 65535
            if (borderCount == 0) {
                return null
            }
            val borderList = ArrayList<Border>()
            if (borderCount > 0) {
                var idx = 0
                while (idx < borderCount) {
                    val byte = byteReader.readByte()
                    var byteValue = byte / 10
                    val byteValueMod = byte % 10
                    val border = when (byteValueMod) {
                        0 -> 4
                        1 -> 5
                        2 -> 6
                        else -> 0
                    }
                    val cntValue = when (byteValue) {
                        0 -> byteReader.readInt()
                        1 -> byteReader.readUShort().toInt() and 65535
                        2 -> byteReader.readByte().toInt() and 255
                        else -> 0
                    }
                    if (cntValue > 0) {
                        val borderIdx = BorderFactory.create(cntValue)
                        borderIdx.type = border
                        if (byteValue == 2) {
                            for (i in borderIdx.indices.indices) {
                                borderIdx.indices[i] = ((byteReader.readByte().toInt() and 255) * 4).toShort()
                            }
                        } else {
                            for (i in borderIdx.indices.indices) {
                                // The product is narrowed by toShort, so it keeps its value only
                                // for stored indices from -8192 to 8191. One-byte indices reach at
                                // most 255 * 4 = 1020.
                                borderIdx.indices[i] = (byteReader.readShort() * 4).toShort()
                            }
                        }
                        borderList.add(borderIdx)
                    }
                    idx += 1
                }
            }
            return borderList.toTypedArray()
        }

        /**
         * Concatenates the non-null rings into one (x, y) array. It records each ring edge that
         * does not lie on the mesh boundary as a pair of point indices, computes the absolute box
         * of the ring points and appends extralPoly after the rings. mbr is the mesh's absolute
         * box. Null rings add no points and no edges.
         */
        fun buildPolygon(polys: Array<FloatArray?>?, extralPoly: FloatArray?, mapCenter: IntPoint, mbr: MBR): PolyData {
            val tpolySize = (extralPoly?.size ?: 0) + (polys?.sumOf { it?.size ?: 0 } ?: 0)
            val resultPoly = FloatArray(tpolySize)
            var resultMbr = MBR(mbr)
            // Moves the mesh bounds into the mapCenter-relative frame so they can be compared
            // directly with the ring coordinates below.
            resultMbr.offset(-mapCenter.x, -mapCenter.y)
            val borderIndices = ArrayList<Short>()
            var idx = 0
            if (polys != null) {
                for (poly in polys) {
                    if (poly != null) {
                        System.arraycopy(poly, 0, resultPoly, idx, poly.size)
                        // Edges lying on the mesh boundary are not borders.
                        for (i in 2 until poly.size step 2) {
                            // idx counts floats and i is the float offset of the edge's second
                            // point within the ring, so (idx + i) / 2 is that point's global point
                            // index and indexA is the point before it. Example: with idx = 10 and
                            // i = 2, the edge runs from point 5 to point 6.
                            val cIdx = (idx + i) / 2
                            val x1 = poly[i - 2].toInt()
                            val y1 = poly[i - 1].toInt()
                            val x2 = poly[i].toInt()
                            val y2 = poly[i + 1].toInt()
                            val indexA = cIdx - 1
                            // Coordinates are truncated to Int first, so an edge counts as on the
                            // boundary only when both ends truncate to the same boundary value.
                            // Example with a local mesh box from (0, 0) to (100, 100): the edge
                            // (100, 20) to (100, 80) is skipped, while (10, 20) to (50, 20) is
                            // kept.
                            if (!(x1 == x2 && (x1 == resultMbr.min.x || x1 == resultMbr.max.x))) {
                                if (!(y1 == y2 && (y1 == resultMbr.min.y || y1 == resultMbr.max.y))) {
                                    // Each pair is stored as (later point, earlier point). toShort
                                    // keeps the value only up to point index 32767.
                                    borderIndices.add(cIdx.toShort())
                                    borderIndices.add(indexA.toShort())
                                }
                            }
                        }
                        // The closing edge joins the ring's last point back to its first and is
                        // stored as (first, last). A single-point ring compares the point with
                        // itself; unless one of its coordinates lies on the boundary, it adds a
                        // pair whose two entries are equal.
                        val lastCIdx = poly.size
                        val x1 = poly[0].toInt()
                        val y1 = poly[1].toInt()
                        val x2 = poly[lastCIdx - 2].toInt()
                        val y2 = poly[lastCIdx - 1].toInt()
                        if (!(x1 == x2 && (x1 == resultMbr.min.x || x1 == resultMbr.max.x))) {
                            if (!(y1 == y2 && (y1 == resultMbr.min.y || y1 == resultMbr.max.y))) {
                                borderIndices.add((idx shr 1).toShort())
                                // (idx shr 1) is the ring's first point, and adding the ring's
                                // point count minus one gives its last. Example: a 4-point ring at
                                // idx = 0 yields the pair (0, 3).
                                borderIndices.add(((idx shr 1) + (lastCIdx shr 1) - 1).toShort())
                            }
                        }
                        idx += poly.size
                    }
                }
            }
            // The box covers only the ring floats [0, idx), not extralPoly. The min corner is
            // truncated with toInt and the max corner is one past the truncated maximum. The whole
            // box is then shifted by mapCenter back to absolute units, replacing the mesh-based
            // box, which served only the boundary test.
            val tempMbr = MBR(
                IntPoint(
                    StrideBounds.min(resultPoly, 0, idx, 2).toInt(),
                    StrideBounds.min(resultPoly, 1, idx, 2).toInt()
                ),
                IntPoint(
                    StrideBounds.max(resultPoly, 0, idx, 2).toInt() + 1,
                    StrideBounds.max(resultPoly, 1, idx, 2).toInt() + 1
                )
            )
            tempMbr.offset(mapCenter.x, mapCenter.y)
            resultMbr = tempMbr
            // extralPoly starts at point index idx / 2, after all rings, so it never appears in a
            // border pair.
            if (extralPoly != null) {
                System.arraycopy(extralPoly, 0, resultPoly, idx, extralPoly.size)
            }
            val bIdc = borderIndices.toTypedArray()
            val bIdcList = ShortArray(bIdc.size)
            for (i in bIdc.indices) {
                bIdcList[i] = bIdc[i]
            }
            return PolyData(resultPoly, resultMbr, bIdcList)
        }

        /**
         * Reads a ring count, as unsigned 16 bits when isShort and as one unsigned byte otherwise.
         * Each ring then has an Int point count followed by that many Int (x, y) pairs. A ring
         * count of zero returns null. Rings with a point count of zero or less stay null and
         * consume no coordinate bytes.
         */
        fun decodeAbsoluteRings(byteReader: ByteReader, scale: Float, mapCenter: IntPoint, isShort: Boolean): Array<FloatArray?>? {
            val count = if (isShort) {
                byteReader.readUShort().toInt() and 65535
            } else {
                byteReader.readByte().toInt() and 255
            }
            if (count <= 0) return null
            val rings = arrayOfNulls<FloatArray>(count)
            // The center offset is truncated to Int once, so the subtraction runs on integers and
            // only the division is in Float. Example: mapCenter.x = 1000, scale = 2 and raw x =
            // 2010 give (2010 - 2000) / 2 = 5.
            val dx = (mapCenter.x * scale).toInt()
            val dy = (mapCenter.y * scale).toInt()
            var ringIndex = 0
            while (ringIndex < count) {
                val pointCount = byteReader.readInt()
                if (pointCount > 0) {
                    val poly = FloatArray(pointCount * 2)
                    var i = 0
                    val end = pointCount * 2
                    while (i < end) {
                        val ax = byteReader.readInt()
                        val ay = byteReader.readInt()
                        poly[i + 0] = (ax - dx) / scale
                        poly[i + 1] = (ay - dy) / scale
                        i += 2
                    }
                    rings[ringIndex] = poly
                }
                ringIndex++
            }
            return rings
        }

        /**
         * Uses the same counts as decodeAbsoluteRings, but only a ring's first point is a full Int
         * pair. Each later point is a pair of signed 16-bit steps.
         */
        fun decodeDeltaRings(byteReader: ByteReader, scale: Float, mapCenter: IntPoint, isShort: Boolean): Array<FloatArray?>? {
            val count = if (isShort) {
                byteReader.readUShort().toInt() and 65535
            } else {
                byteReader.readByte().toInt() and 255
            }
            if (count <= 0) return null
            val rings = arrayOfNulls<FloatArray>(count)
            val dx = (mapCenter.x * scale).toInt()
            val dy = (mapCenter.y * scale).toInt()
            var ringIndex = 0
            while (ringIndex < count) {
                val pointCount = byteReader.readInt()
                if (pointCount > 0) {
                    val poly = FloatArray(pointCount * 2)
                    val ax = byteReader.readInt()
                    val ay = byteReader.readInt()
                    poly[0] = (ax - dx) / scale
                    poly[1] = (ay - dy) / scale
                    var i = 2
                    val end = pointCount * 2
                    while (i < end) {
                        // Stored steps are previous minus current, so they are subtracted after
                        // dividing by scale. Example: with scale 2, a previous x of 10 and a
                        // stored step of 4, the next x is 10 - 2 = 8.
                        val offX = poly[i - 2] - byteReader.readShort() / scale
                        val offY = poly[i - 1] - byteReader.readShort() / scale
                        poly[i + 0] = offX
                        poly[i + 1] = offY
                        i += 2
                    }
                    rings[ringIndex] = poly
                }
                ringIndex++
            }
            return rings
        }

        /**
         * Each ring is a UShort byte length followed by that many bytes for decodeCompressedLine.
         * Every ring restarts its delta chain, so its first point is absolute. A ring that decodes
         * to no points stays null, but its bytes are still consumed.
         */
        fun decodeCompressedRings(byteReader: ByteReader, scale: Float, mapCenter: IntPoint, isShort: Boolean): Array<FloatArray?>? {
            val count = if (isShort) {
                byteReader.readUShort().toInt() and 65535
            } else {
                byteReader.readByte().toInt() and 255
            }
            if (count <= 0) return null
            val rings = arrayOfNulls<FloatArray>(count)
            var ringIndex = 0
            while (ringIndex < count) {
                // The length is read as unsigned 16 bits, which limits one ring's packed data to
                // 65535 bytes.
                val length = byteReader.readUShort().toInt() and 65535
                val bytes = byteReader.readBytes(length)
                val decoded = decodeCompressedLine(bytes, length, scale, mapCenter)
                if ((decoded.size shr 1) > 0) {
                    rings[ringIndex] = decoded
                }
                ringIndex++
            }
            return rings
        }

        // Each outline point expands to four (x, y, z, shade) vertices; the shade depends on the wall direction.
        fun decodeBuildingRings(byteReader: ByteReader, scale: Float, mapCenter: IntPoint, isShort: Boolean, height: UByte): Array<FloatArray?>? {
            val count = if (isShort) {
                byteReader.readUShort().toInt() and 65535
            } else {
                byteReader.readByte().toInt() and 255
            }
            if (count <= 0) return null
            val rings = arrayOfNulls<FloatArray>(count)
            val dx = mapCenter.x * scale
            val dy = mapCenter.y * scale
            val heightValue = (height.toInt() and 255).toFloat()
            // Height is compressed as 150 * h / (h + 50): 0 gives 0, 50 gives 75 and 255 gives
            // about 125.4, so it never reaches 150. The other building and symbol decoders in this
            // file use 3 * h instead.
            val dh = 150.0f * heightValue / (heightValue + 50.0f)
            // Each wall's shade is wRate plus lsRate times the share of the edge's length along x.
            // An edge parallel to the x axis gets about 0.852 and one parallel to the y axis gets
            // 0.8.
            val wRate = 0.8f
            val lsRate = 0.051999986f
            var ringIndex = 0
            while (ringIndex < count) {
                val pointCount = byteReader.readInt()
                if (pointCount > 0) {
                    // Layout per outline point, 16 floats. Vertex 0 is (x, y, top, shade) and
                    // vertex 1 is (x, y, 0, shade); these belong to the wall arriving at this
                    // point. Vertex 2 is (x, y, top) and vertex 3 is (x, y, 0), with their fourth
                    // floats holding the shade of the wall leaving this point. buildBuilding
                    // relies on this split so each wall is indexed with its own shade.
                    val poly = FloatArray(pointCount * 16)
                    var i = 0
                    // The first point's arriving-wall shades stay unset until the closing wall is
                    // computed after the loop, since no previous point exists yet.
                    poly[i + 0 * 8] = (byteReader.readInt() - dx) / scale
                    poly[i + 1] = (byteReader.readInt() - dy) / scale
                    poly[i + 2] = dh
                    poly[i + 0 * 8 + 4] = poly[i + 0 * 8 + 0]
                    poly[i + 1 + 0 * 8 + 4] = poly[i + 1 + 0 * 8]
                    poly[i + 0 * 8 + 6] = 0.0f
                    poly[i + 0 * 8 + 8] = poly[i + 0 * 8 + 0]
                    poly[i + 1 + 0 * 8 + 8] = poly[i + 1 + 0 * 8]
                    poly[i + 0 * 8 + 10] = dh
                    poly[i + 0 * 8 + 12] = poly[i + 0 * 8 + 0]
                    poly[i + 1 + 0 * 8 + 12] = poly[i + 1 + 0 * 8]
                    poly[i + 0 * 8 + 14] = 0.0f
                    i += 2 * 8
                    while (i < poly.size) {
                        poly[i + 0] = (byteReader.readInt() - dx) / scale
                        poly[i + 1] = (byteReader.readInt() - dy) / scale
                        poly[i + 2] = dh
                        poly[i + 0 * 8 + 4] = poly[i + 0 + 0 * 8]
                        poly[i + 1 + 0 * 8 + 4] = poly[i + 1 + 0 * 8]
                        poly[i + 0 * 8 + 6] = 0.0f
                        poly[i + 0 * 8 + 8] = poly[i + 0 + 0 * 8]
                        poly[i + 1 + 0 * 8 + 8] = poly[i + 1 + 0 * 8]
                        poly[i + 0 * 8 + 10] = dh
                        poly[i + 0 * 8 + 12] = poly[i + 0 + 0 * 8]
                        poly[i + 1 + 0 * 8 + 12] = poly[i + 1 + 0 * 8]
                        poly[i + 0 * 8 + 14] = 0.0f
                        // dLx and dLy form the edge from the previous outline point, 16 floats
                        // back, to this one. Two equal consecutive points give dL = 0, and the
                        // shade becomes NaN from 0 / 0.
                        val dLx = poly[i + 0] - poly[i + 0 + -2 * 8]
                        val dLy = poly[i + 1] - poly[i + 1 + -2 * 8]
                        val dL = sqrt(((dLx * dLx) + (dLy * dLy)).toDouble()).toFloat()
                        val ls = abs(dLx / dL)
                        val value = wRate + ls * lsRate
                        // The shade goes to the previous point's vertices 2 and 3 (i - 5 and i -
                        // 1) and to this point's vertices 0 and 1 (i + 3 and i + 7), the four
                        // corners of the wall between them.
                        poly[i + 0 * 8 - 5] = value
                        poly[i + 0 * 8 - 1] = value
                        poly[i + 0 * 8 + 3] = value
                        poly[i + 0 * 8 + 7] = value
                        i += 2 * 8
                    }
                    // Computes the closing wall from the last point to the first. poly.size - 4 is
                    // the last point's vertex 3 x, which equals its x. The shade fills the first
                    // point's vertices 0 and 1 and the last point's vertices 2 and 3. In a
                    // single-point ring the point is compared with itself here.
                    val dLx = poly[0] - poly[poly.size - 4]
                    val dLy = poly[1] - poly[poly.size - 3]
                    val dL = sqrt(((dLx * dLx) + (dLy * dLy)).toDouble()).toFloat()
                    val ls = abs(dLx / dL)
                    val value = wRate + ls * lsRate
                    poly[3] = value
                    poly[7] = value
                    poly[poly.size - 0 * 8 - 5] = value
                    poly[poly.size - 1] = value
                    rings[ringIndex] = poly
                }
                ringIndex++
            }
            return rings
        }

        /**
         * Builds the same 16-float layout as decodeBuildingRings from a delta-coded ring. The
         * first point is an absolute Int pair, and each later point is a pair of signed 16-bit
         * steps stored as previous minus current. Walls are 3 * h high, so a height of 50 gives
         * 150.
         */
        fun decodeBuildingWalls(byteReader: ByteReader, scale: Float, mapCenter: IntPoint, isShort: Boolean, height: UByte): Array<FloatArray?>? {
            val count = if (isShort) {
                byteReader.readUShort().toInt() and 65535
            } else {
                byteReader.readByte().toInt() and 255
            }
            if (count <= 0) return null
            val rings = arrayOfNulls<FloatArray>(count)
            val dx = mapCenter.x * scale
            val dy = mapCenter.y * scale
            val dh = (height.toInt() and 255) * 3.0f
            val wRate = 0.8f
            val lsRate = 0.051999986f
            var ringIndex = 0
            while (ringIndex < count) {
                val pointCount = byteReader.readInt()
                if (pointCount > 0) {
                    val poly = FloatArray(pointCount * 16)
                    var i = 0
                    poly[i + 0 * 8] = (byteReader.readInt() - dx) / scale
                    poly[i + 1] = (byteReader.readInt() - dy) / scale
                    poly[i + 2] = dh
                    poly[i + 0 * 8 + 4] = poly[i + 0 * 8 + 0]
                    poly[i + 1 + 0 * 8 + 4] = poly[i + 1 + 0 * 8]
                    poly[i + 0 * 8 + 6] = 0.0f
                    poly[i + 0 * 8 + 8] = poly[i + 0 * 8 + 0]
                    poly[i + 1 + 0 * 8 + 8] = poly[i + 1 + 0 * 8]
                    poly[i + 0 * 8 + 10] = dh
                    poly[i + 0 * 8 + 12] = poly[i + 0 * 8 + 0]
                    poly[i + 1 + 0 * 8 + 12] = poly[i + 1 + 0 * 8]
                    poly[i + 0 * 8 + 14] = 0.0f
                    i += 2 * 8
                    while (i < poly.size) {
                        // The negated step is the edge vector from the previous point to this one,
                        // so it drives both the shade and the new position. Example: scale 2 and
                        // stored steps (-4, 0) give an edge of (2, 0), x two units past the
                        // previous point, and a shade of about 0.852.
                        val dLx = -byteReader.readShort() / scale
                        val dLy = -byteReader.readShort() / scale
                        val dL = sqrt(((dLx * dLx) + (dLy * dLy)).toDouble()).toFloat()
                        val ls = abs(dLx / dL)
                        val value = wRate + ls * lsRate
                        poly[i + 0 * 8 - 5] = value
                        poly[i + 0 * 8 - 1] = value
                        poly[i + 0 * 8 + 0] = poly[i + 0 * 8 - 8 * 2] + dLx
                        poly[i + 1 + 0 * 8] = poly[i + 1 + -1 * 8 * 2] + dLy
                        poly[i + 0 * 8 + 2] = dh
                        poly[i + 0 * 8 + 3] = value
                        poly[i + 0 * 8 + 4] = poly[i + 0 + 0 * 8]
                        poly[i + 1 + 0 * 8 + 4] = poly[i + 1 + 0 * 8]
                        poly[i + 0 * 8 + 6] = 0.0f
                        poly[i + 0 * 8 + 7] = value
                        poly[i + 0 * 8 + 8] = poly[i + 0 + 0 * 8]
                        poly[i + 1 + 0 * 8 + 8] = poly[i + 1 + 0 * 8]
                        poly[i + 0 * 8 + 10] = dh
                        poly[i + 0 * 8 + 12] = poly[i + 0 + 0 * 8]
                        poly[i + 1 + 0 * 8 + 12] = poly[i + 1 + 0 * 8]
                        poly[i + 0 * 8 + 14] = 0.0f
                        i += 2 * 8
                    }
                    val dLx = poly[0] - poly[poly.size - 4]
                    val dLy = poly[1] - poly[poly.size - 3]
                    val dL = sqrt(((dLx * dLx) + (dLy * dLy)).toDouble()).toFloat()
                    val ls = abs(dLx / dL)
                    val value = wRate + ls * lsRate
                    poly[3] = value
                    poly[7] = value
                    poly[poly.size - 0 * 8 - 5] = value
                    poly[poly.size - 1] = value
                    rings[ringIndex] = poly
                }
                ringIndex++
            }
            return rings
        }

        /**
         * Builds the 16-float building layout from a varint-packed ring. It reads a UShort byte
         * length, decodes the bytes with decodeCompressedLine and expands each decoded point. The
         * decoded points are already mapCenter-relative, so no offset is applied here. Walls are 3
         * * h high.
         */
        fun decodeBuildingCompressedRings(byteReader: ByteReader, scale: Float, mapCenter: IntPoint, isShort: Boolean, height: UByte): Array<FloatArray?>? {
            val count = if (isShort) {
                byteReader.readUShort().toInt() and 65535
            } else {
                byteReader.readByte().toInt() and 255
            }
            if (count <= 0) return null
            val rings = arrayOfNulls<FloatArray>(count)
            val dh = (height.toInt() and 255) * 3.0f
            val wRate = 0.8f
            val lsRate = 0.051999986f
            var ringIndex = 0
            while (ringIndex < count) {
                val length = byteReader.readUShort().toInt() and 65535
                val bytes = byteReader.readBytes(length)
                val decoded = decodeCompressedLine(bytes, length, scale, mapCenter)
                // There are two floats per decoded point. An empty decode leaves the ring null,
                // with its bytes already consumed.
                val pointCount = decoded.size shr 1
                if (pointCount > 0) {
                    val poly = FloatArray(pointCount * 16)
                    poly[0 + 0 * 8] = decoded[0]
                    poly[1 + 0 * 8] = decoded[1]
                    poly[2] = dh
                    poly[0 * 8 + 4] = poly[0 * 8 + 0]
                    poly[1 + 0 * 8 + 4] = poly[1 + 0 * 8]
                    poly[0 * 8 + 6] = 0.0f
                    poly[0 * 8 + 8] = poly[0 * 8 + 0]
                    poly[1 + 0 * 8 + 8] = poly[1 + 0 * 8]
                    poly[0 * 8 + 10] = dh
                    poly[0 * 8 + 12] = poly[0 * 8 + 0]
                    poly[1 + 0 * 8 + 12] = poly[1 + 0 * 8]
                    poly[0 * 8 + 14] = 0.0f
                    var i = 2 * 8
                    while (i < poly.size) {
                        // i advances 16 floats per point, so i shr 3 is twice the point number.
                        // Example: i = 32 reads decoded[4] and decoded[5], the third point.
                        poly[i + 0] = decoded[(i shr 3) + 0]
                        poly[i + 1] = decoded[(i shr 3) + 1]
                        poly[i + 2] = dh
                        poly[i + 0 * 8 + 4] = poly[i + 0 * 8 + 0]
                        poly[i + 1 + 0 * 8 + 4] = poly[i + 1 + 0 * 8]
                        poly[i + 0 * 8 + 6] = 0.0f
                        poly[i + 0 * 8 + 8] = poly[i + 0 * 8 + 0]
                        poly[i + 1 + 0 * 8 + 8] = poly[i + 1 + 0 * 8]
                        poly[i + 0 * 8 + 10] = dh
                        poly[i + 0 * 8 + 12] = poly[i + 0 * 8 + 0]
                        poly[i + 1 + 0 * 8 + 12] = poly[i + 1 + 0 * 8]
                        poly[i + 0 * 8 + 14] = 0.0f
                        // The edge runs from the previous point, 16 floats back. Its shade is
                        // written to the same four slots as in decodeBuildingRings.
                        val dLx = poly[i + 0 * 8] - poly[i + 0 * 8 - 16]
                        val dLy = poly[i + 1] - poly[i + 1 - 16]
                        val dL = sqrt(((dLx * dLx) + (dLy * dLy)).toDouble()).toFloat()
                        val ls = abs(dLx / dL)
                        val value = wRate + ls * lsRate
                        poly[i + 0 * 8 - 5] = value
                        poly[i + 0 * 8 - 1] = value
                        poly[i + 0 * 8 + 3] = value
                        poly[i + 0 * 8 + 7] = value
                        i += 2 * 8
                    }
                    val dLx = poly[0] - poly[poly.size - 4]
                    val dLy = poly[1] - poly[poly.size - 3]
                    val dL = sqrt(((dLx * dLx) + (dLy * dLy)).toDouble()).toFloat()
                    val ls = abs(dLx / dL)
                    val value = wRate + ls * lsRate
                    poly[3] = value
                    poly[7] = value
                    poly[poly.size - 0 * 8 - 5] = value
                    poly[poly.size - 1] = value
                    rings[ringIndex] = poly
                }
                ringIndex++
            }
            return rings
        }

        /**
         * Reads a UShort count and that many Int (x, y) pairs as mapCenter-relative map units; a
         * count of zero returns null. The polygon Combine types pass the result to buildPolygon,
         * which appends it after the rings.
         */
        fun decodeAbsolutePoints(byteReader: ByteReader, scale: Float, mapCenter: IntPoint): FloatArray? {
            val count = byteReader.readUShort().toInt() and 65535
            if (count <= 0) return null
            val dx = (mapCenter.x * scale).toInt()
            val dy = (mapCenter.y * scale).toInt()
            val points = FloatArray(count * 2)
            var i = 0
            val end = count * 2
            while (i < end) {
                val ax = byteReader.readInt()
                val ay = byteReader.readInt()
                points[i + 0] = (ax - dx) / scale
                points[i + 1] = (ay - dy) / scale
                i += 2
            }
            return points
        }

        /**
         * Expands each of a UShort count of Int points into four (x, y, z, shade) vertices, with
         * tops at 3 * h and bottoms at 0. This matches the building stride, so buildBuilding can
         * append the points after the rings. A count of zero returns null.
         */
        fun decodeSymbolPoints(byteReader: ByteReader, scale: Float, mapCenter: IntPoint, height: UByte): FloatArray? {
            val count = byteReader.readUShort().toInt() and 65535
            if (count <= 0) return null
            val dx = mapCenter.x * scale
            val dy = mapCenter.y * scale
            val dh = (height.toInt() and 255) * 3.0f
            val points = FloatArray(count * 16)
            var i = 0
            val end = count * 16
            while (i < end) {
                points[i + 0 * 8] = (byteReader.readInt() - dx) / scale
                points[i + 1] = (byteReader.readInt() - dy) / scale
                points[i + 2] = dh
                // Every shade is fixed at 1.0, in the same fourth-float slots where the ring
                // decoders place their wall shades.
                points[i + 3] = 1.0f
                points[i + 0 * 8 + 4] = points[i + 0 * 8 + 0]
                points[i + 1 + 4] = points[i + 1]
                points[i + 0 * 8 + 6] = 0.0f
                points[i + 0 * 8 + 7] = 1.0f
                points[i + 0 * 8 + 8] = points[i + 0 * 8 + 0]
                points[i + 1 + 8] = points[i + 1]
                points[i + 0 * 8 + 10] = dh
                points[i + 0 * 8 + 11] = 1.0f
                points[i + 0 * 8 + 12] = points[i + 0 * 8 + 0]
                points[i + 1 + 12] = points[i + 1]
                points[i + 0 * 8 + 14] = 0.0f
                points[i + 0 * 8 + 15] = 1.0f
                i += 16
            }
            return points
        }

        /**
         * Reads four Int (x, y) pairs in order and returns them as eight mapCenter-relative
         * floats. Kotlin evaluates arguments left to right, so each IntPoint takes its x before
         * its y.
         */
        fun decodeQuad(byteReader: ByteReader, scale: Float, mapCenter: IntPoint): FloatArray {
            val points = arrayOf(
                IntPoint(byteReader.readInt(), byteReader.readInt()),
                IntPoint(byteReader.readInt(), byteReader.readInt()),
                IntPoint(byteReader.readInt(), byteReader.readInt()),
                IntPoint(byteReader.readInt(), byteReader.readInt())
            )
            val dx = mapCenter.x * scale
            val dy = mapCenter.y * scale
            val outPoly = FloatArray(8)
            for (idx in 0 until 4) {
                outPoly[idx * 2 + 0] = (points[idx].x - dx) / scale
                outPoly[idx * 2 + 1] = (points[idx].y - dy) / scale
            }
            return outPoly
        }

        /**
         * Reads four Int points like decodeQuad and expands them into the 16-float building
         * layout. Walls are 3 * h high, and each shade comes from its edge's direction, including
         * the closing edge from the fourth corner back to the first.
         */
        fun decodeSymbolQuad(byteReader: ByteReader, scale: Float, mapCenter: IntPoint, height: UByte): FloatArray {
            val points = arrayOf(
                IntPoint(byteReader.readInt(), byteReader.readInt()),
                IntPoint(byteReader.readInt(), byteReader.readInt()),
                IntPoint(byteReader.readInt(), byteReader.readInt()),
                IntPoint(byteReader.readInt(), byteReader.readInt())
            )
            val dx = mapCenter.x * scale
            val dy = mapCenter.y * scale
            val dh = (height.toInt() and 255) * 3.0f
            val wRate = 0.8f
            val lsRate = 0.051999986f
            // 64 floats: four corners, each with four vertices of four floats.
            val poly = FloatArray(64)
            poly[0 + 0 * 8] = (points[0].x - dx) / scale
            poly[1 + 0 * 8] = (points[0].y - dy) / scale
            poly[2] = dh
            poly[0 * 8 + 4] = poly[0 * 8 + 0]
            poly[1 + 0 * 8 + 4] = poly[1 + 0 * 8]
            poly[0 * 8 + 6] = 0.0f
            poly[0 * 8 + 8] = poly[0 * 8 + 0]
            poly[1 + 0 * 8 + 8] = poly[1 + 0 * 8]
            poly[0 * 8 + 10] = dh
            poly[0 * 8 + 12] = poly[0 * 8 + 0]
            poly[1 + 0 * 8 + 12] = poly[1 + 0 * 8]
            poly[0 * 8 + 14] = 0.0f
            var idx1 = 1
            while (idx1 < 4) {
                // Each corner occupies 16 floats, so corner idx1 starts at idx1 * 16. Corners 1, 2
                // and 3 start at 16, 32 and 48.
                val i = idx1 * 8 * 2
                poly[i + 0] = (points[idx1].x - dx) / scale
                poly[i + 1] = (points[idx1].y - dy) / scale
                poly[i + 2] = dh
                poly[i + 0 * 8 + 4] = poly[i + 0 + 0 * 8]
                poly[i + 1 + 0 * 8 + 4] = poly[i + 1 + 0 * 8]
                poly[i + 0 * 8 + 6] = 0.0f
                poly[i + 0 * 8 + 8] = poly[i + 0 + 0 * 8]
                poly[i + 1 + 0 * 8 + 8] = poly[i + 1 + 0 * 8]
                poly[i + 0 * 8 + 10] = dh
                poly[i + 0 * 8 + 12] = poly[i + 0 + 0 * 8]
                poly[i + 1 + 0 * 8 + 12] = poly[i + 1 + 0 * 8]
                poly[i + 0 * 8 + 14] = 0.0f
                val lx = poly[i + 0] - poly[i + 0 + -2 * 8]
                val ly = poly[i + 1] - poly[i + 1 + -2 * 8]
                val l = sqrt(((lx * lx) + (ly * ly)).toDouble()).toFloat()
                val ls = abs(lx / l)
                val ratio = wRate + ls * lsRate
                poly[i + 0 * 8 - 5] = ratio
                poly[i + 0 * 8 - 1] = ratio
                poly[i + 0 * 8 + 3] = ratio
                poly[i + 0 * 8 + 7] = ratio
                idx1++
            }
            // Computes the closing wall from the fourth corner back to the first. poly.size - 4 is
            // the x of the fourth corner's last vertex.
            val lx = poly[0] - poly[poly.size - 4]
            val ly = poly[1] - poly[poly.size - 3]
            val l = sqrt(((lx * lx) + (ly * ly)).toDouble()).toFloat()
            val ls = abs(lx / l)
            val ratio = wRate + ls * lsRate
            poly[3] = ratio
            poly[7] = ratio
            poly[poly.size - 0 * 8 - 5] = ratio
            poly[poly.size - 1] = ratio
            return poly
        }

        /**
         * Builds a type-6 border over points 0 to 3. These are the four (x, y) points that
         * decodeQuad places first in buildPolygon's array.
         */
        fun makeSequentialBorder(): Border {
            val border = BorderFactory.create(4)
            border.type = 6
            border.indices[0] = 0
            border.indices[1] = 1
            border.indices[2] = 2
            border.indices[3] = 3
            return border
        }

        /**
         * Builds a type-6 border over vertices 0, 4, 8 and 12. These are vertex 0 of each of
         * decodeSymbolQuad's four corners in the four-vertices-per-point building layout.
         */
        fun makeStrideBorder(): Border {
            val border = BorderFactory.create(4)
            border.type = 6
            border.indices[0] = 0
            border.indices[1] = 4
            border.indices[2] = 8
            border.indices[3] = 12
            return border
        }

        /**
         * Concatenates the building rings into one float array and builds per-ring index arrays
         * over 4-float vertices: six indices (two triangles) per wall and two per roof-outline
         * segment. Wall k uses vertices 2 and 3 of outline point k and vertices 0 and 1 of the
         * next point, matching where the ring decoders put each wall's shade. Null rings leave
         * null entries in both tables and add no vertices.
         */
        fun buildBuilding(polys: Array<FloatArray?>?, extralPoly: FloatArray?, mapCenter: IntPoint): BuildingData {
            var tpolySize = if (extralPoly != null) extralPoly.size else 0
            if (polys != null) {
                for (poly in polys) {
                    tpolySize += poly?.size ?: 0
                }
            }
            // pointCount tracks the float offset at which the next ring is copied. After the loop
            // it marks where the rings end and the extras begin.
            val tpoly = FloatArray(tpolySize)
            var pointCount = 0
            // Each table has one slot per input ring, including null rings, so table position k
            // always matches polys[k].
            val wallIdx = IndexTable(
                polys?.size ?: 0,
                arrayOfNulls(polys?.size ?: 0)
            )
            val roofLineIdx = IndexTable(
                polys?.size ?: 0,
                arrayOfNulls(polys?.size ?: 0)
            )
            if (polys != null) {
                val wIdc = wallIdx.indices
                val rIdc = roofLineIdx.indices
                // cIdx is the vertex index of the current outline point's vertex 0. It grows by 4
                // per point and carries over between rings, so at the start of each ring it equals
                // pointCount / 4.
                var cIdx = 0
                for (polyIdx in polys.indices) {
                    val poly = polys[polyIdx]
                    if (poly != null) {
                        System.arraycopy(poly, 0, tpoly, pointCount, poly.size)
                        // poly.size shr 4 is the ring's outline point count. Each point gets one
                        // wall of six indices and one roof segment of two, and the last of each
                        // closes the ring.
                        val wallIndices = ShortArray((poly.size shr 4) * 6)
                        wIdc[polyIdx] = wallIndices
                        val roofIndices = ShortArray((poly.size shr 4) * 2)
                        rIdc[polyIdx] = roofIndices
                        var i = 0
                        while (i < (poly.size shr 4) - 1) {
                            // Triangles (p2, p3, n0) and (n0, p3, n1) cover the wall between the
                            // current point p and the next point n, and the roof segment joins the
                            // top vertices p0 and n0. Example for a 3-point ring at vertex 0:
                            // walls (2, 3, 4, 4, 3, 5), (6, 7, 8, 8, 7, 9) and (10, 11, 0, 0, 11,
                            // 1); roof (0, 4), (4, 8) and (8, 0).
                            wallIndices[i * 6 + 0] = (cIdx + 2).toShort()
                            wallIndices[i * 6 + 1] = (cIdx + 3).toShort()
                            wallIndices[i * 6 + 2] = (cIdx + 4).toShort()
                            wallIndices[i * 6 + 3] = (cIdx + 4).toShort()
                            wallIndices[i * 6 + 4] = (cIdx + 3).toShort()
                            wallIndices[i * 6 + 5] = (cIdx + 5).toShort()
                            roofIndices[i * 2 + 0] = cIdx.toShort()
                            roofIndices[i * 2 + 1] = (cIdx + 4).toShort()
                            cIdx += 4
                            i++
                        }
                        // The last wall closes back onto the ring's first point.
                        wallIndices[((poly.size shr 4) - 1) * 6 + 0] = (cIdx + 2).toShort()
                        wallIndices[((poly.size shr 4) - 1) * 6 + 1] = (cIdx + 3).toShort()
                        // pointCount still holds the ring's starting float offset here. pointCount
                        // shr 2 is therefore the ring's first top vertex, and +1 is its bottom
                        // vertex.
                        wallIndices[((poly.size shr 4) - 1) * 6 + 2] = (pointCount shr 2).toShort()
                        wallIndices[((poly.size shr 4) - 1) * 6 + 3] = (pointCount shr 2).toShort()
                        wallIndices[((poly.size shr 4) - 1) * 6 + 4] = (cIdx + 3).toShort()
                        wallIndices[((poly.size shr 4) - 1) * 6 + 5] = ((pointCount shr 2) + 1).toShort()
                        roofIndices[((poly.size shr 4) - 1) * 2 + 0] = cIdx.toShort()
                        // The final roof segment ends at the ring's first top vertex. For a
                        // one-point ring this entry has just been written, so both ends are the
                        // same vertex.
                        roofIndices[((poly.size shr 4) - 1) * 2 + 1] = roofIndices[0]
                        cIdx += 4
                        pointCount += poly.size
                    }
                }
            }
            // The box covers every vertex's x and y (offsets 0 and 1, stride 4) over the ring
            // range only, so the extralPoly appended afterwards is excluded. The max corner is one
            // past the truncated maximum, and the box is then shifted by mapCenter into absolute
            // units.
            val mbr = MBR(
                IntPoint(
                    StrideBounds.min(tpoly, 0, pointCount, 4).toInt(),
                    StrideBounds.min(tpoly, 1, pointCount, 4).toInt()
                ),
                IntPoint(
                    StrideBounds.max(tpoly, 0, pointCount, 4).toInt() + 1,
                    StrideBounds.max(tpoly, 1, pointCount, 4).toInt() + 1
                )
            )
            mbr.offset(mapCenter.x, mapCenter.y)
            if (extralPoly != null) {
                System.arraycopy(extralPoly, 0, tpoly, pointCount, extralPoly.size)
            }
            return BuildingData(tpoly, mbr, wallIdx, roofLineIdx)
        }
    }

    /**
     * Reads one object of the given type from byteReader and returns it with mapCenter-relative
     * coordinates and an absolute MBR. Lines read point data only. Polygons read rings, then
     * borders, then extra points for the Combine types. Buildings first read a height byte and use
     * decodeBorderList and decodeSymbolPoints. Multi types read a 16-bit ring count and the others
     * an 8-bit one.
     */
    fun decodeObject(objectType: KNMapLayerObjectGeometryType, byteReader: ByteReader): MapObject {
        return when (objectType) {
            // Reads an Int point count, then Int (x, y) pairs. A count of zero gives an empty
            // array, and the write to poly[0] then throws.
            KNMapLayerObjectGeometryType.LineString -> {
                val mcx = (mapCenter.x * scale).toInt()
                val mcy = (mapCenter.y * scale).toInt()
                val poly = FloatArray(byteReader.readInt() * 2)
                poly[0] = (byteReader.readInt() - mcx) / scale
                poly[1] = (byteReader.readInt() - mcy) / scale
                for (i in 2 until poly.size step 2) {
                    val ax = byteReader.readInt()
                    val ay = byteReader.readInt()
                    poly[i + 0] = (ax - mcx) / scale
                    poly[i + 1] = (ay - mcy) / scale
                }
                // The box is built in local units, with truncated min and one-past max corners,
                // then shifted by mapCenter to absolute units. The other two line cases follow the
                // same pattern.
                val mbr = MBR(
                    IntPoint(
                        StrideBounds.min(poly, 0, poly.size, 2).toInt(),
                        StrideBounds.min(poly, 1, poly.size, 2).toInt()
                    ),
                    IntPoint(
                        StrideBounds.max(poly, 0, poly.size, 2).toInt() + 1,
                        StrideBounds.max(poly, 1, poly.size, 2).toInt() + 1
                    )
                )
                mbr.offset(mapCenter.x, mapCenter.y)
                val line = LineObject()
                line.poly = poly
                line.mbr = mbr
                line
            }
            // The first point is an absolute Int pair. Each later point subtracts a signed 16-bit
            // step, divided by scale, from the previous point.
            KNMapLayerObjectGeometryType.PrevLineString -> {
                val mcx = (mapCenter.x * scale).toInt()
                val mcy = (mapCenter.y * scale).toInt()
                val poly = FloatArray(byteReader.readInt() * 2)
                poly[0] = (byteReader.readInt() - mcx) / scale
                poly[1] = (byteReader.readInt() - mcy) / scale
                for (i in 2 until poly.size step 2) {
                    val ax = byteReader.readShort()
                    val ay = byteReader.readShort()
                    poly[i + 0] = poly[i - 2] - (ax / scale)
                    poly[i + 1] = poly[i - 1] - (ay / scale)
                }
                val mbr = MBR(
                    IntPoint(
                        StrideBounds.min(poly, 0, poly.size, 2).toInt(),
                        StrideBounds.min(poly, 1, poly.size, 2).toInt()
                    ),
                    IntPoint(
                        StrideBounds.max(poly, 0, poly.size, 2).toInt() + 1,
                        StrideBounds.max(poly, 1, poly.size, 2).toInt() + 1
                    )
                )
                mbr.offset(mapCenter.x, mapCenter.y)
                val line = LineObject()
                line.poly = poly
                line.mbr = mbr
                line
            }
            // Reads a UShort byte length, then the packed varint points, which
            // decodeCompressedLine turns into relative (x, y) pairs.
            KNMapLayerObjectGeometryType.CompressLineString -> {
                val length = byteReader.readUShort().toInt() and 65535
                val bytes = byteReader.readBytes(length)
                val poly = GeometryDecoder.decodeCompressedLine(bytes, length, scale, mapCenter)
                val mbr = MBR(
                    IntPoint(
                        StrideBounds.min(poly, 0, poly.size, 2).toInt(),
                        StrideBounds.min(poly, 1, poly.size, 2).toInt()
                    ),
                    IntPoint(
                        StrideBounds.max(poly, 0, poly.size, 2).toInt() + 1,
                        StrideBounds.max(poly, 1, poly.size, 2).toInt() + 1
                    )
                )
                mbr.offset(mapCenter.x, mapCenter.y)
                val line = LineObject()
                line.poly = poly
                line.mbr = mbr
                line
            }
            // Reads an 8-bit ring count with Int points, then the border records. buildPolygon
            // joins the rings and tests their edges against meshMbr.
            KNMapLayerObjectGeometryType.Polygon -> {
                val poly = GeometryDecoder.decodeAbsoluteRings(byteReader, scale, mapCenter, false)
                val borders = GeometryDecoder.decodeBorders(byteReader)
                val result = GeometryDecoder.buildPolygon(poly, null, mapCenter, meshMbr)
                val polygon = PolygonObject()
                polygon.poly = result.poly
                polygon.mbr = result.mbr
                polygon.borders = borders
                polygon.borderIdcList = result.borderIdcList
                polygon
            }
            // Delta-coded rings: an absolute first point, then 16-bit steps for each later point.
            KNMapLayerObjectGeometryType.PrevPolygon -> {
                val poly = GeometryDecoder.decodeDeltaRings(byteReader, scale, mapCenter, false)
                val borders = GeometryDecoder.decodeBorders(byteReader)
                val result = GeometryDecoder.buildPolygon(poly, null, mapCenter, meshMbr)
                val polygon = PolygonObject()
                polygon.poly = result.poly
                polygon.mbr = result.mbr
                polygon.borders = borders
                polygon.borderIdcList = result.borderIdcList
                polygon
            }
            // Varint-packed rings, each with its own byte length.
            KNMapLayerObjectGeometryType.CompressPolygon -> {
                val poly = GeometryDecoder.decodeCompressedRings(byteReader, scale, mapCenter, false)
                val borders = GeometryDecoder.decodeBorders(byteReader)
                val result = GeometryDecoder.buildPolygon(poly, null, mapCenter, meshMbr)
                val polygon = PolygonObject()
                polygon.poly = result.poly
                polygon.mbr = result.mbr
                polygon.borders = borders
                polygon.borderIdcList = result.borderIdcList
                polygon
            }
            // Combine types read extra absolute points after the borders. buildPolygon appends
            // them after the rings, outside the box and the border pairs.
            KNMapLayerObjectGeometryType.CombinePolygon -> {
                val poly = GeometryDecoder.decodeAbsoluteRings(byteReader, scale, mapCenter, false)
                val borders = GeometryDecoder.decodeBorders(byteReader)
                val extralPoly = GeometryDecoder.decodeAbsolutePoints(byteReader, scale, mapCenter)
                val polygon = PolygonObject()
                val result = GeometryDecoder.buildPolygon(poly, extralPoly, mapCenter, meshMbr)
                polygon.poly = result.poly
                polygon.mbr = result.mbr
                polygon.borders = borders
                polygon.borderIdcList = result.borderIdcList
                polygon
            }
            // Same field order as CombinePolygon, with delta-coded rings.
            KNMapLayerObjectGeometryType.CombinePrevPolygon -> {
                val poly = GeometryDecoder.decodeDeltaRings(byteReader, scale, mapCenter, false)
                val borders = GeometryDecoder.decodeBorders(byteReader)
                val extralPoly = GeometryDecoder.decodeAbsolutePoints(byteReader, scale, mapCenter)
                val polygon = PolygonObject()
                val result = GeometryDecoder.buildPolygon(poly, extralPoly, mapCenter, meshMbr)
                polygon.poly = result.poly
                polygon.mbr = result.mbr
                polygon.borders = borders
                polygon.borderIdcList = result.borderIdcList
                polygon
            }
            // Same field order as CombinePolygon, with varint-packed rings.
            KNMapLayerObjectGeometryType.CombineCompressPolygon -> {
                val poly = GeometryDecoder.decodeCompressedRings(byteReader, scale, mapCenter, false)
                val borders = GeometryDecoder.decodeBorders(byteReader)
                val extralPoly = GeometryDecoder.decodeAbsolutePoints(byteReader, scale, mapCenter)
                val polygon = PolygonObject()
                val result = GeometryDecoder.buildPolygon(poly, extralPoly, mapCenter, meshMbr)
                polygon.poly = result.poly
                polygon.mbr = result.mbr
                polygon.borders = borders
                polygon.borderIdcList = result.borderIdcList
                polygon
            }
            // The height byte is read first. It sets the wall tops, here through the 150 * h / (h
            // + 50) curve, and is also stored as buildingHeight. Border indices come from
            // decodeBorderList, already scaled to the four-vertex layout.
            KNMapLayerObjectGeometryType.BuildingPolygon -> {
                val height = byteReader.readByte().toUByte()
                val poly = GeometryDecoder.decodeBuildingRings(byteReader, scale, mapCenter, false, height)
                val borders = GeometryDecoder.decodeBorderList(byteReader)
                val building = BuildingObject()
                val result = GeometryDecoder.buildBuilding(poly, null, mapCenter)
                building.poly = result.poly
                building.mbr = result.mbr
                building.borders = borders
                building.buildingHeight = height
                building.wallIdx = result.wallIdx
                building.roofLineIdx = result.roofLineIdx
                building
            }
            // Delta-coded building ring via decodeBuildingWalls, with walls 3 * h high.
            KNMapLayerObjectGeometryType.BuildingPrevPolygon -> {
                val height = byteReader.readByte().toUByte()
                val poly = GeometryDecoder.decodeBuildingWalls(byteReader, scale, mapCenter, false, height)
                val borders = GeometryDecoder.decodeBorderList(byteReader)
                val building = BuildingObject()
                val result = GeometryDecoder.buildBuilding(poly, null, mapCenter)
                building.poly = result.poly
                building.mbr = result.mbr
                building.borders = borders
                building.buildingHeight = height
                building.wallIdx = result.wallIdx
                building.roofLineIdx = result.roofLineIdx
                building
            }
            // Varint-packed building ring via decodeBuildingCompressedRings, with walls 3 * h
            // high.
            KNMapLayerObjectGeometryType.BuildingCompressPolygon -> {
                val height = byteReader.readByte().toUByte()
                val poly = GeometryDecoder.decodeBuildingCompressedRings(byteReader, scale, mapCenter, false, height)
                val borders = GeometryDecoder.decodeBorderList(byteReader)
                val building = BuildingObject()
                val result = GeometryDecoder.buildBuilding(poly, null, mapCenter)
                building.poly = result.poly
                building.mbr = result.mbr
                building.borders = borders
                building.buildingHeight = height
                building.wallIdx = result.wallIdx
                building.roofLineIdx = result.roofLineIdx
                building
            }
            // Combine building types append decodeSymbolPoints output, 16 floats per point, after
            // the rings. buildBuilding keeps it out of the box and the index tables.
            KNMapLayerObjectGeometryType.BuildingCombinePolygon -> {
                val height = byteReader.readByte().toUByte()
                val poly = GeometryDecoder.decodeBuildingRings(byteReader, scale, mapCenter, false, height)
                val borders = GeometryDecoder.decodeBorderList(byteReader)
                val extralPoly = GeometryDecoder.decodeSymbolPoints(byteReader, scale, mapCenter, height)
                val building = BuildingObject()
                val result = GeometryDecoder.buildBuilding(poly, extralPoly, mapCenter)
                building.poly = result.poly
                building.mbr = result.mbr
                building.borders = borders
                building.buildingHeight = height
                building.wallIdx = result.wallIdx
                building.roofLineIdx = result.roofLineIdx
                building
            }
            KNMapLayerObjectGeometryType.BuildingCombinePrevPolygon -> {
                val height = byteReader.readByte().toUByte()
                val poly = GeometryDecoder.decodeBuildingWalls(byteReader, scale, mapCenter, false, height)
                val borders = GeometryDecoder.decodeBorderList(byteReader)
                val extralPoly = GeometryDecoder.decodeSymbolPoints(byteReader, scale, mapCenter, height)
                val building = BuildingObject()
                val result = GeometryDecoder.buildBuilding(poly, extralPoly, mapCenter)
                building.poly = result.poly
                building.mbr = result.mbr
                building.borders = borders
                building.buildingHeight = height
                building.wallIdx = result.wallIdx
                building.roofLineIdx = result.roofLineIdx
                building
            }
            KNMapLayerObjectGeometryType.BuildingCombineCompressPolygon -> {
                val height = byteReader.readByte().toUByte()
                val poly = GeometryDecoder.decodeBuildingCompressedRings(byteReader, scale, mapCenter, false, height)
                val borders = GeometryDecoder.decodeBorderList(byteReader)
                val extralPoly = GeometryDecoder.decodeSymbolPoints(byteReader, scale, mapCenter, height)
                val building = BuildingObject()
                val result = GeometryDecoder.buildBuilding(poly, extralPoly, mapCenter)
                building.poly = result.poly
                building.mbr = result.mbr
                building.borders = borders
                building.buildingHeight = height
                building.wallIdx = result.wallIdx
                building.roofLineIdx = result.roofLineIdx
                building
            }
            // Multi types differ from the single forms only in reading the ring count as 16-bit
            // unsigned, which allows up to 65535 rings instead of 255.
            KNMapLayerObjectGeometryType.MultiPolygon -> {
                val poly = GeometryDecoder.decodeAbsoluteRings(byteReader, scale, mapCenter, true)
                val borders = GeometryDecoder.decodeBorders(byteReader)
                val result = GeometryDecoder.buildPolygon(poly, null, mapCenter, meshMbr)
                val multi = PolygonObject()
                multi.poly = result.poly
                multi.mbr = result.mbr
                multi.borders = borders
                multi.borderIdcList = result.borderIdcList
                multi
            }
            KNMapLayerObjectGeometryType.MultiPrevPolygon -> {
                val poly = GeometryDecoder.decodeDeltaRings(byteReader, scale, mapCenter, true)
                val borders = GeometryDecoder.decodeBorders(byteReader)
                val result = GeometryDecoder.buildPolygon(poly, null, mapCenter, meshMbr)
                val multi = PolygonObject()
                multi.poly = result.poly
                multi.mbr = result.mbr
                multi.borders = borders
                multi.borderIdcList = result.borderIdcList
                multi
            }
            KNMapLayerObjectGeometryType.MultiCompressPolygon -> {
                val poly = GeometryDecoder.decodeCompressedRings(byteReader, scale, mapCenter, true)
                val borders = GeometryDecoder.decodeBorders(byteReader)
                val result = GeometryDecoder.buildPolygon(poly, null, mapCenter, meshMbr)
                val multi = PolygonObject()
                multi.poly = result.poly
                multi.mbr = result.mbr
                multi.borders = borders
                multi.borderIdcList = result.borderIdcList
                multi
            }
            // Same field order as CombinePolygon, with a 16-bit ring count.
            KNMapLayerObjectGeometryType.CombineMultiPolygon -> {
                val poly = GeometryDecoder.decodeAbsoluteRings(byteReader, scale, mapCenter, true)
                val borders = GeometryDecoder.decodeBorders(byteReader)
                val extralPoly = GeometryDecoder.decodeAbsolutePoints(byteReader, scale, mapCenter)
                val multi = PolygonObject()
                val result = GeometryDecoder.buildPolygon(poly, extralPoly, mapCenter, meshMbr)
                multi.poly = result.poly
                multi.mbr = result.mbr
                multi.borders = borders
                multi.borderIdcList = result.borderIdcList
                multi
            }
            KNMapLayerObjectGeometryType.CombineMultiPrevPolygon -> {
                val poly = GeometryDecoder.decodeDeltaRings(byteReader, scale, mapCenter, true)
                val borders = GeometryDecoder.decodeBorders(byteReader)
                val extralPoly = GeometryDecoder.decodeAbsolutePoints(byteReader, scale, mapCenter)
                val multi = PolygonObject()
                val result = GeometryDecoder.buildPolygon(poly, extralPoly, mapCenter, meshMbr)
                multi.poly = result.poly
                multi.mbr = result.mbr
                multi.borders = borders
                multi.borderIdcList = result.borderIdcList
                multi
            }
            KNMapLayerObjectGeometryType.CombineMultiCompressPolygon -> {
                val poly = GeometryDecoder.decodeCompressedRings(byteReader, scale, mapCenter, true)
                val borders = GeometryDecoder.decodeBorders(byteReader)
                val extralPoly = GeometryDecoder.decodeAbsolutePoints(byteReader, scale, mapCenter)
                val multi = PolygonObject()
                val result = GeometryDecoder.buildPolygon(poly, extralPoly, mapCenter, meshMbr)
                multi.poly = result.poly
                multi.mbr = result.mbr
                multi.borders = borders
                multi.borderIdcList = result.borderIdcList
                multi
            }
            // Same as BuildingPolygon, with a 16-bit ring count.
            KNMapLayerObjectGeometryType.BuildingMultiPolygon -> {
                val height = byteReader.readByte().toUByte()
                val poly = GeometryDecoder.decodeBuildingRings(byteReader, scale, mapCenter, true, height)
                val borders = GeometryDecoder.decodeBorderList(byteReader)
                val building = BuildingObject()
                val result = GeometryDecoder.buildBuilding(poly, null, mapCenter)
                building.poly = result.poly
                building.mbr = result.mbr
                building.borders = borders
                building.buildingHeight = height
                building.wallIdx = result.wallIdx
                building.roofLineIdx = result.roofLineIdx
                building
            }
            KNMapLayerObjectGeometryType.BuildingMultiPrevPolygon -> {
                val height = byteReader.readByte().toUByte()
                val poly = GeometryDecoder.decodeBuildingWalls(byteReader, scale, mapCenter, true, height)
                val borders = GeometryDecoder.decodeBorderList(byteReader)
                val building = BuildingObject()
                val result = GeometryDecoder.buildBuilding(poly, null, mapCenter)
                building.poly = result.poly
                building.mbr = result.mbr
                building.borders = borders
                building.buildingHeight = height
                building.wallIdx = result.wallIdx
                building.roofLineIdx = result.roofLineIdx
                building
            }
            KNMapLayerObjectGeometryType.BuildingMultiCompressPolygon -> {
                val height = byteReader.readByte().toUByte()
                val poly = GeometryDecoder.decodeBuildingCompressedRings(byteReader, scale, mapCenter, true, height)
                val borders = GeometryDecoder.decodeBorderList(byteReader)
                val building = BuildingObject()
                val result = GeometryDecoder.buildBuilding(poly, null, mapCenter)
                building.poly = result.poly
                building.mbr = result.mbr
                building.borders = borders
                building.buildingHeight = height
                building.wallIdx = result.wallIdx
                building.roofLineIdx = result.roofLineIdx
                building
            }
            // Same as BuildingCombinePolygon, with a 16-bit ring count.
            KNMapLayerObjectGeometryType.BuildingCombineMultiPolygon -> {
                val height = byteReader.readByte().toUByte()
                val poly = GeometryDecoder.decodeBuildingRings(byteReader, scale, mapCenter, true, height)
                val borders = GeometryDecoder.decodeBorderList(byteReader)
                val extralPoly = GeometryDecoder.decodeSymbolPoints(byteReader, scale, mapCenter, height)
                val building = BuildingObject()
                val result = GeometryDecoder.buildBuilding(poly, extralPoly, mapCenter)
                building.poly = result.poly
                building.mbr = result.mbr
                building.borders = borders
                building.buildingHeight = height
                building.wallIdx = result.wallIdx
                building.roofLineIdx = result.roofLineIdx
                building
            }
            KNMapLayerObjectGeometryType.BuildingCombineMultiPrevPolygon -> {
                val height = byteReader.readByte().toUByte()
                val poly = GeometryDecoder.decodeBuildingWalls(byteReader, scale, mapCenter, true, height)
                val borders = GeometryDecoder.decodeBorderList(byteReader)
                val extralPoly = GeometryDecoder.decodeSymbolPoints(byteReader, scale, mapCenter, height)
                val building = BuildingObject()
                val result = GeometryDecoder.buildBuilding(poly, extralPoly, mapCenter)
                building.poly = result.poly
                building.mbr = result.mbr
                building.borders = borders
                building.buildingHeight = height
                building.wallIdx = result.wallIdx
                building.roofLineIdx = result.roofLineIdx
                building
            }
            KNMapLayerObjectGeometryType.BuildingCombineMultiCompressPolygon -> {
                val height = byteReader.readByte().toUByte()
                val poly = GeometryDecoder.decodeBuildingCompressedRings(byteReader, scale, mapCenter, true, height)
                val borders = GeometryDecoder.decodeBorderList(byteReader)
                val extralPoly = GeometryDecoder.decodeSymbolPoints(byteReader, scale, mapCenter, height)
                val building = BuildingObject()
                val result = GeometryDecoder.buildBuilding(poly, extralPoly, mapCenter)
                building.poly = result.poly
                building.mbr = result.mbr
                building.borders = borders
                building.buildingHeight = height
                building.wallIdx = result.wallIdx
                building.roofLineIdx = result.roofLineIdx
                building
            }
            // Reads a signed 16-bit size, then an Int position made mapCenter-relative. intPos
            // adds mapCenter back to the truncated position, giving an absolute integer point.
            // Example: mapCenter (1000, 500) and position (5.7, -2.3) give intPos (1005, 498),
            // because toInt truncates toward zero.
            KNMapLayerObjectGeometryType.GroundSymbol -> {
                val symbol = SymbolObject()
                val mcx = (mapCenter.x * scale).toInt()
                val mcy = (mapCenter.y * scale).toInt()
                val size = byteReader.readShort().toFloat()
                val ax = (byteReader.readInt() - mcx) / scale
                val ay = (byteReader.readInt() - mcy) / scale
                val position = FloatPoint(ax, ay)
                val intPos = IntPoint(mapCenter.x + position.x.toInt(), mapCenter.y + position.y.toInt())
                symbol.size = size
                symbol.position = position
                symbol.intPos = intPos
                symbol
            }
            // The position is relative to the mesh box center. The center is moved into the
            // mapCenter-relative frame, and a signed 16-bit step divided by scale is subtracted on
            // each axis. Example: scale 2, a local center x of 50 and a stored -10 give x = 55.
            KNMapLayerObjectGeometryType.GroundCenterOfSymbol -> {
                val symbol = SymbolObject()
                val cx = meshMbr.centerX() - mapCenter.x
                val cy = meshMbr.centerY() - mapCenter.y
                val size = byteReader.readShort().toFloat()
                val ax = cx - byteReader.readShort() / scale
                val ay = cy - byteReader.readShort() / scale
                val position = FloatPoint(ax, ay)
                val intPos = IntPoint(mapCenter.x + position.x.toInt(), mapCenter.y + position.y.toInt())
                symbol.size = size
                symbol.position = position
                symbol.intPos = intPos
                symbol
            }
            KNMapLayerObjectGeometryType.AnchorGroundSymbol -> {
                val symbol = SymbolObject()
                // The stored byte is one higher than the anchor index: 1 gives 0, and 0 gives -1.
                val anchorIdx = (byteReader.readByte() - 1).toByte()
                val mcx = (mapCenter.x * scale).toInt()
                val mcy = (mapCenter.y * scale).toInt()
                val size = byteReader.readShort().toFloat()
                val ax = (byteReader.readInt() - mcx) / scale
                val ay = (byteReader.readInt() - mcy) / scale
                val position = FloatPoint(ax, ay)
                val intPos = IntPoint(mapCenter.x + position.x.toInt(), mapCenter.y + position.y.toInt())
                symbol.size = size
                symbol.position = position
                symbol.intPos = intPos
                symbol.anchorIdx = anchorIdx
                symbol
            }
            // Same as GroundCenterOfSymbol, preceded by the anchor byte.
            KNMapLayerObjectGeometryType.AnchorGroundCenterOfSymbol -> {
                val symbol = SymbolObject()
                val anchorIdx = (byteReader.readByte() - 1).toByte()
                val cx = meshMbr.centerX() - mapCenter.x
                val cy = meshMbr.centerY() - mapCenter.y
                val size = byteReader.readShort().toFloat()
                val ax = cx - byteReader.readShort() / scale
                val ay = cy - byteReader.readShort() / scale
                val position = FloatPoint(ax, ay)
                val intPos = IntPoint(mapCenter.x + position.x.toInt(), mapCenter.y + position.y.toInt())
                symbol.size = size
                symbol.position = position
                symbol.intPos = intPos
                symbol.anchorIdx = anchorIdx
                symbol
            }
            // A single quad from decodeQuad becomes a one-ring polygon, and makeSequentialBorder
            // marks its four points as the border. buildPolygon still derives its own
            // boundary-edge pairs.
            KNMapLayerObjectGeometryType.ParkingAreaPolygon -> {
                val poly = ArrayList<FloatArray?>()
                poly.add(GeometryDecoder.decodeQuad(byteReader, scale, mapCenter))
                val borders = ArrayList<Border>()
                borders.add(GeometryDecoder.makeSequentialBorder())
                val result = GeometryDecoder.buildPolygon(poly.toTypedArray(), null, mapCenter, meshMbr)
                val polygon = PolygonObject()
                polygon.poly = result.poly
                polygon.mbr = result.mbr
                polygon.borders = borders.toTypedArray()
                polygon.borderIdcList = result.borderIdcList
                polygon
            }
            // The height byte comes first, then a quad that decodeSymbolQuad expands to the
            // building layout. makeStrideBorder indexes vertex 0 of each of its four corners.
            KNMapLayerObjectGeometryType.ParkingAreaBuildingPolygon -> {
                val poly = ArrayList<FloatArray?>()
                val height = byteReader.readByte().toUByte()
                poly.add(GeometryDecoder.decodeSymbolQuad(byteReader, scale, mapCenter, height))
                val borders = ArrayList<Border>()
                borders.add(GeometryDecoder.makeStrideBorder())
                // buildBuilding treats the quad as a one-ring building, so it gets four walls and
                // a closed four-segment roof outline.
                val result = GeometryDecoder.buildBuilding(poly.toTypedArray(), null, mapCenter)
                val building = BuildingObject()
                building.poly = result.poly
                building.mbr = result.mbr
                building.borders = borders.toTypedArray()
                building.buildingHeight = height
                building.wallIdx = result.wallIdx
                building.roofLineIdx = result.roofLineIdx
                building
            }
            else -> {
                // Any type without a case above ends decoding here, before any bytes are read for
                // it.
                throw RuntimeException("Unsupported type")
            }
        }
    }
}
