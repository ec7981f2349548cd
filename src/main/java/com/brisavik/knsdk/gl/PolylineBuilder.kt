/*
 * Turns a list of 2D points into triangle vertex data for a thick line, plus a parallel buffer of
 * per-segment length values. Each vertex takes four floats: x, y, and a unit side offset. Straight
 * segments become six-vertex quads from appendSegmentQuad or appendSegmentQuadCopy, and each
 * interior corner gets an extra twelve-vertex block. buildLineArrays returns plain FloatArrays,
 * while buildLineBytes writes the same floats into caller-supplied ByteBuffers. The two Async
 * entry points call the builders directly with isDst set to true, so results come back only
 * through the return value.
 */
package com.brisavik.knsdk.gl

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.label.LimitConfig
import com.brisavik.knsdk.listener.FloatPointMath
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Runs buildLineArrays on the calling thread. Because isDst is passed as true, callback is never
 * invoked, so callers must use the returned pair of length buffer and vertex data.
 */
fun buildLineArraysAsync(
    lineType: Int,
    dispatcher: CoroutineDispatcher,
    position: ArrayList<FloatPoint>,
    isLanLine: Boolean,
    callback: ((FloatArray, FloatArray) -> Unit)?
): Pair<FloatArray, FloatArray> {
    return buildLineArrays(position, lineType,true, callback,isLanLine)
}

/**
 * Writes one segment as two triangles: 6 vertices of 4 floats, 24 floats in all, starting at
 * vtxDataIndex, which it advances. dx and dy must be the unit direction from pt1 to pt2. Each
 * vertex carries either the left perpendicular (-dy, dx) or its negation, so a consumer can push
 * every corner to one side of the centre line. For example, dx=1, dy=0 gives offsets (0, 1) and
 * (0, -1).
 */
fun appendSegmentQuad(
    vtxData: FloatArray,
    vtxDataIndex: Ref.IntRef,
    pt1: FloatPoint,
    pt2: FloatPoint,
    dx: Float,
    dy: Float
) {
    // Triangle one is (pt2 left, pt1 left, pt1 right); triangle two is (pt2 left, pt1 right, pt2
    // right).
    vtxData[vtxDataIndex.element++] = pt2.x
    vtxData[vtxDataIndex.element++] = pt2.y
    vtxData[vtxDataIndex.element++] = -dy
    vtxData[vtxDataIndex.element++] = dx

    vtxData[vtxDataIndex.element++] = pt1.x
    vtxData[vtxDataIndex.element++] = pt1.y
    vtxData[vtxDataIndex.element++] = -dy
    vtxData[vtxDataIndex.element++] = dx

    vtxData[vtxDataIndex.element++] = pt1.x
    vtxData[vtxDataIndex.element++] = pt1.y
    vtxData[vtxDataIndex.element++] =  dy
    vtxData[vtxDataIndex.element++] = -dx

    vtxData[vtxDataIndex.element++] = pt2.x
    vtxData[vtxDataIndex.element++] = pt2.y
    vtxData[vtxDataIndex.element++] = -dy
    vtxData[vtxDataIndex.element++] = dx

    vtxData[vtxDataIndex.element++] = pt1.x
    vtxData[vtxDataIndex.element++] = pt1.y
    vtxData[vtxDataIndex.element++] =  dy
    vtxData[vtxDataIndex.element++] = -dx

    vtxData[vtxDataIndex.element++] = pt2.x
    vtxData[vtxDataIndex.element++] = pt2.y
    vtxData[vtxDataIndex.element++] = dy
    vtxData[vtxDataIndex.element++] = -dx
}

/**
 * Writes the same 24 floats, in the same order, as appendSegmentQuad, advancing vtxDataIndex by
 * 24. buildLineBytes uses this one.
 */
fun appendSegmentQuadCopy(
    vtxData: FloatArray,
    vtxDataIndex: Ref.IntRef,
    pt1: FloatPoint,
    pt2: FloatPoint,
    dx: Float,
    dy: Float
) {
    vtxData[vtxDataIndex.element++] = pt2.x
    vtxData[vtxDataIndex.element++] = pt2.y
    vtxData[vtxDataIndex.element++] = -dy
    vtxData[vtxDataIndex.element++] = dx

    vtxData[vtxDataIndex.element++] = pt1.x
    vtxData[vtxDataIndex.element++] = pt1.y
    vtxData[vtxDataIndex.element++] = -dy
    vtxData[vtxDataIndex.element++] = dx

    vtxData[vtxDataIndex.element++] = pt1.x
    vtxData[vtxDataIndex.element++] = pt1.y
    vtxData[vtxDataIndex.element++] = dy
    vtxData[vtxDataIndex.element++] = -dx

    vtxData[vtxDataIndex.element++] = pt2.x
    vtxData[vtxDataIndex.element++] = pt2.y
    vtxData[vtxDataIndex.element++] = -dy
    vtxData[vtxDataIndex.element++] = dx

    vtxData[vtxDataIndex.element++] = pt1.x
    vtxData[vtxDataIndex.element++] = pt1.y
    vtxData[vtxDataIndex.element++] = dy
    vtxData[vtxDataIndex.element++] = -dx

    vtxData[vtxDataIndex.element++] = pt2.x
    vtxData[vtxDataIndex.element++] = pt2.y
    vtxData[vtxDataIndex.element++] = dy
    vtxData[vtxDataIndex.element++] = -dx
}

/**
 * Builds the vertex floats and the length floats for one line. Zero points act as breaks: no
 * segment or joint is emitted where either end is a zero point. When isDst is false and a callback
 * is given, the callback receives the same two arrays that are returned.
 */
fun buildLineArrays(
    linePoints: List<FloatPoint>,
    lineType: Int,
    isDst: Boolean,
    callback: ((FloatArray, FloatArray) -> Unit)?,
    isLanLine: Boolean
): Pair<FloatArray, FloatArray> {
    // Any of these conditions gives empty arrays: fewer than two points, lineType 20, more than
    // 370 points, or LimitConfig.threshold at or below 400. No geometry is built in that case.
    if (linePoints.isEmpty() || linePoints.size <= 1 || lineType == 20 || linePoints.size > 370 || LimitConfig.threshold <= 400) {
        // The empty result is passed to the callback only when isDst is false, which matches the
        // normal exit.
        if (!isDst)
            callback?.invoke(FloatArray(0), FloatArray(0))
        return Pair(FloatArray(0), FloatArray(0))
    }

    var distAmt = 0.0f
    // Capacity is 48n+23 floats. The first quad uses 24, and each index from 2 up adds at most 48
    // (a joint plus its quad), giving 24+48(n-2) = 48n-72 at most. For example, 5 points need at
    // most 168 of 263.
    val vtxData = FloatArray(8 * 6 * linePoints.size - 1 + 24)
    val vtxDataIndex = Ref.IntRef()

    val pt0 = linePoints[0]
    val pt1 = linePoints[1]
    val dx1 = pt1 - pt0
    // If the first two points coincide, len1 is 0, so dx and dy become NaN in float division. The
    // first quad then carries NaN offsets.
    val len1 = sqrt(dx1.y * dx1.y + dx1.x * dx1.x)
    var dx = dx1.x / len1
    var dy = dx1.y / len1
    // The first segment is always emitted from points 0 and 1 without checking for zero points.
    // The loop below emits only from index 2 onward, apart from the index-1 case.
    appendSegmentQuad(vtxData, vtxDataIndex, pt0, pt1, dx, dy)

    // For lan lines, or a two-point line, only the first quad above is produced, and the loop adds
    // nothing.
    if (!isLanLine && 2 < linePoints.size) {
       // Each index emits at most one piece of geometry, and always the piece that ends at curPos.
       // That piece is a joint plus the quad b->c, or a single quad.
       linePoints.forEachIndexed { index, curPos ->
            if (index >= 2 && !curPos.isZeroPoint) {
                // A full joint needs three consecutive non-zero points. If only index-2 is a zero
                // point, the branch below starts a new run with a plain quad from the previous
                // point.
                if (!linePoints[index - 2].isZeroPoint && !linePoints[index - 1].isZeroPoint) {
                    // joint between the segments aPos->bPos and bPos->cPos
                    val aPos = linePoints[index - 2]
                    val bPos = linePoints[index - 1]
                    val cPos = linePoints[index]
                    val a =  cPos - bPos
                    // a_len and b_len are the divisors that turn the outgoing vector a (b->c) and
                    // the incoming vector b (a->b) into unit directions.
                    val a_len = sqrt(FloatPointMath.squaredLength(a, a.y, a.x * a.x)).toFloat()
                    val normal_x = a.x / a_len
                    val normal_y = a.y / a_len
                    val b = bPos - aPos
                    val b_len = sqrt(FloatPointMath.squaredLength(b, b.y, b.x * b.x)).toFloat()
                    val normal_x2 = b.x / b_len
                    val normal_y2 = b.y / b_len
                    // v is the 2D cross product of the two segments, equal to twice the signed
                    // area of triangle a, b, c. Its sign shows which way the line turns at bPos.
                    // For example, a=(1,1), b=(3,1), c=(3,4) gives v=6.
                    var v = (aPos.x * (cPos.y - bPos.y) + cPos.x * (bPos.y - aPos.y) + bPos.x * (aPos.y - cPos.y))
                    var joint_normal_x = 0.0f
                    var joint_normal_y = 0.0f
                    // For v > 0 the joint normal is the sum of the left perpendiculars of both
                    // directions; otherwise it is the sum of the right perpendiculars. This picks
                    // the side of the corner opposite the turn.
                    if (!(v <= 0.0f)) {
                        joint_normal_x = -normal_y - normal_y2
                        joint_normal_y = normal_x + normal_x2
                    } else {
                        joint_normal_x = normal_y + normal_y2
                        joint_normal_y = -normal_x - normal_x2
                    }
                    // Opposite directions cancel the sum. For example, (1,0) then (-1,0) gives
                    // (0,1)+(0,-1) = (0,0). This check swaps in the incoming direction so the
                    // normalisation below never divides by a length near zero.
                    if (-0.001 <= joint_normal_x && joint_normal_x <= 0.001 && -0.001 <= joint_normal_y && joint_normal_y <= 0.001) {
                        joint_normal_x = normal_x2
                        joint_normal_y = normal_y2
                    }
                    // Normalising makes the joint normal unit length, like the other offsets.
                    val joint_normal_len = sqrt(joint_normal_y * joint_normal_y + joint_normal_x * joint_normal_x)
                    joint_normal_y /= joint_normal_len
                    joint_normal_x /= joint_normal_len
                    // The first six vertices all sit at bPos. They form two triangles whose
                    // offsets fan between the incoming perpendicular, the joint normal and the
                    // outgoing direction values, covering the corner.
                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = -normal_y2
                    vtxData[vtxDataIndex.element++] = normal_x2

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = normal_y2
                    vtxData[vtxDataIndex.element++] = -normal_x2

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = joint_normal_x
                    vtxData[vtxDataIndex.element++] = joint_normal_y

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = normal_y
                    vtxData[vtxDataIndex.element++] = -normal_x

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = -normal_y
                    vtxData[vtxDataIndex.element++] = normal_x

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = joint_normal_x
                    vtxData[vtxDataIndex.element++] = joint_normal_y

                    // The last six vertices repeat appendSegmentQuad's layout for the segment
                    // bPos->cPos, using the outgoing unit direction.
                    vtxData[vtxDataIndex.element++] = cPos.x
                    vtxData[vtxDataIndex.element++] = cPos.y
                    vtxData[vtxDataIndex.element++] = -normal_y
                    vtxData[vtxDataIndex.element++] = normal_x

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = -normal_y
                    vtxData[vtxDataIndex.element++] = normal_x

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] =  normal_y
                    vtxData[vtxDataIndex.element++] = -normal_x

                    vtxData[vtxDataIndex.element++] = cPos.x
                    vtxData[vtxDataIndex.element++] = cPos.y
                    vtxData[vtxDataIndex.element++] = -normal_y
                    vtxData[vtxDataIndex.element++] = normal_x

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = normal_y
                    vtxData[vtxDataIndex.element++] = -normal_x

                    vtxData[vtxDataIndex.element++] = cPos.x
                    vtxData[vtxDataIndex.element++] = cPos.y
                    vtxData[vtxDataIndex.element++] = normal_y
                    vtxData[vtxDataIndex.element++] = -normal_x

                } else if (!curPos.isZeroPoint && !linePoints[index - 1].isZeroPoint) {
                    // This is reached when index-2 is a zero point, so the segment starts a fresh
                    // run and gets no joint.
                    val prev_pos = linePoints[index - 1]
                    val next_pos = linePoints[index]
                    var diff = next_pos - prev_pos
                    dx = diff.x
                    dy = diff.y
                    val len = sqrt(dy * dy + dx * dx)
                    dx /= len
                    dy /= len
                    appendSegmentQuad(vtxData, vtxDataIndex, prev_pos, next_pos, dx, dy)
                }
            } else {
                // With index >= 2 this branch is reached only when curPos is a zero point, so the
                // condition below can hold only at index 1. It fires when point 2 is a zero point.
                val hasNext = (index + 1) < linePoints.size
                if (index >= 1 && !curPos.isZeroPoint && !linePoints[index - 1].isZeroPoint && hasNext && linePoints[index + 1].isZeroPoint) {
                    val prev_pos = linePoints[index - 1]
                    var diff = curPos - prev_pos
                    dx = diff.x
                    dy = diff.y
                    val len = sqrt(dy * dy + dx * dx)
                    dx /= len
                    dy /= len
                    appendSegmentQuad(vtxData, vtxDataIndex, prev_pos, curPos, dx, dy)
                }
            }
        }
    }

    // Builds the length buffer: one group of six floats per counted segment, with an extra leading
    // group for the first counted segment.
    val loopCount = max(1, linePoints.size - 1)
    var prev_pos = FloatPoint()
    // The size is 12 floats per segment, minus 6 when there are more than two points. If the first
    // point writes nothing, 2 points fill 12 floats, 3 fill 12+6 = 18, and 4 fill 12+6+12 = 30.
    // Each of these matches the size.
    val lengthBuff = FloatArray(2*6*loopCount - (if(linePoints.size == 2) 0 else 6))
    var idx = 0
    var lengthDiff = 0
    var totalDiffDist = 0.0f
    // Each point is paired with the previous one, and the first point is paired with a fresh
    // FloatPoint().
    linePoints.forEach{
        val curPos = it
        // Here totalDiffDist is a running distance along the current run. distAmt stays 0.0f, so
        // each group reads (t, 0, 0, t, 0, t).
        if (!curPos.isZeroPoint && !prev_pos.isZeroPoint) {
            val diff = curPos - prev_pos
            val diffDist = sqrt(diff.y * diff.y + diff.x * diff.x)
            // length of the run up to this point
            totalDiffDist += diffDist
            // For idx below 3, the first group to be written is doubled and later groups are
            // single. From idx 3 on, every segment writes two groups.
            if (idx < 3) {
                if (lengthDiff == 0) {
                    // first point
                    lengthBuff[lengthDiff++] = totalDiffDist
                    lengthBuff[lengthDiff++] = distAmt
                    lengthBuff[lengthDiff++] = distAmt;

                    lengthBuff[lengthDiff++] = totalDiffDist
                    lengthBuff[lengthDiff++] = distAmt
                    lengthBuff[lengthDiff++] = totalDiffDist

                }
                lengthBuff[lengthDiff++] = totalDiffDist
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = totalDiffDist
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = totalDiffDist
            } else {
                lengthBuff[lengthDiff++] = totalDiffDist
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = totalDiffDist
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = totalDiffDist

                lengthBuff[lengthDiff++] = totalDiffDist
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = totalDiffDist
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = totalDiffDist
            }
        } else {
            totalDiffDist = 0f
        }

        idx++
        prev_pos = curPos
    }
    if (!isDst) {
        // Both the callback copy and the returned copy are separate slices of vtxData starting at
        // index 0.
        val c= vtxData.sliceArray(0 until vtxDataIndex.element)
        callback?.invoke(lengthBuff, c)
    }
    return Pair(lengthBuff, vtxData.sliceArray(0 until vtxDataIndex.element))
}

/**
 * Does the same work as buildLineArrays, but writes the floats into byteBufferLineLength and
 * byteBuffer and returns their backing arrays. Both buffers must be array-backed, writable, and
 * large enough for every putFloat. The returned arrays are those buffers' own storage, so the next
 * call on the same buffers overwrites them.
 */
fun buildLineBytes(
    linePoints: List<FloatPoint>,
    lineType: Int,
    isDst: Boolean,
    callback: ((ByteArray, ByteArray) -> Unit)?,
    isLanLine: Boolean,
    byteBufferLineLength: ByteBuffer,
    byteBuffer: ByteBuffer
   ): Pair<ByteArray, ByteArray> {
    // The early-exit rules match buildLineArrays. On this path the supplied buffers are neither
    // written nor reset.
    if (linePoints.isEmpty() || linePoints.size <= 1 || lineType == 20 || linePoints.size > 370 || LimitConfig.threshold <= 400) {
        if (!isDst)
            callback?.invoke(ByteArray(0), ByteArray(0))
        return Pair(ByteArray(0), ByteArray(0))
    }

    var distAmt = 0.0f
    // The vertex array is sized and filled exactly as in buildLineArrays. Only the floats are
    // later moved into byteBuffer.
    val vtxData = FloatArray(8 * 6 * linePoints.size - 1 + 24)
    val vtxDataIndex = Ref.IntRef()

    val pt0 = linePoints[0]
    val pt1 = linePoints[1]
    val dx1 = pt1 - pt0
    val len1 = sqrt(dx1.y * dx1.y + dx1.x * dx1.x)
    var dx = dx1.x / len1
    var dy = dx1.y / len1
    // The first segment is always emitted from points 0 and 1, as in buildLineArrays.
    appendSegmentQuadCopy(vtxData, vtxDataIndex, pt0, pt1, dx, dy)

    // Joints and quads follow the same rules as buildLineArrays, and their vertex floats are
    // identical.
    if (!isLanLine && 2 < linePoints.size) {
        linePoints.forEachIndexed { index, curPos ->
            if (index >= 2 && !curPos.isZeroPoint) {
                if (!linePoints[index - 2].isZeroPoint && !linePoints[index - 1].isZeroPoint) {
                    // joint between the segments aPos->bPos and bPos->cPos
                    val aPos = linePoints[index - 2]
                    val bPos = linePoints[index - 1]
                    val cPos = linePoints[index]
                    val a =  cPos - bPos
                    val a_len = sqrt(FloatPointMath.squaredLength(a, a.y, a.x * a.x)).toFloat()
                    val normal_x = a.x / a_len
                    val normal_y = a.y / a_len
                    val b = bPos - aPos
                    val b_len = sqrt(FloatPointMath.squaredLength(b, b.y, b.x * b.x)).toFloat()
                    val normal_x2 = b.x / b_len
                    val normal_y2 = b.y / b_len
                    // The sign of the cross product selects which side the joint normal points to,
                    // as in buildLineArrays.
                    val v = (aPos.x * (cPos.y - bPos.y) + cPos.x * (bPos.y - aPos.y) + bPos.x * (aPos.y - cPos.y))
                    var joint_normal_x = 0.0f
                    var joint_normal_y = 0.0f
                    if (!(v <= 0.0f)) {
                        joint_normal_x = -normal_y - normal_y2
                        joint_normal_y = normal_x + normal_x2
                    } else {
                        joint_normal_x = normal_y + normal_y2
                        joint_normal_y = -normal_x - normal_x2
                    }
                    // If the summed perpendiculars cancel, the incoming direction is used instead,
                    // so the normalisation has a non-zero divisor.
                    if (-0.001 <= joint_normal_x && joint_normal_x <= 0.001 && -0.001 <= joint_normal_y && joint_normal_y <= 0.001) {
                        joint_normal_x = normal_x2
                        joint_normal_y = normal_y2
                    }
                    val joint_normal_len = sqrt(joint_normal_y * joint_normal_y + joint_normal_x * joint_normal_x)
                    joint_normal_y /= joint_normal_len
                    joint_normal_x /= joint_normal_len
                    // This writes six fan vertices at bPos for the corner, then six vertices for
                    // the quad bPos->cPos.
                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = -normal_y2
                    vtxData[vtxDataIndex.element++] = normal_x2

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = normal_y2
                    vtxData[vtxDataIndex.element++] = -normal_x2

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = joint_normal_x
                    vtxData[vtxDataIndex.element++] = joint_normal_y

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = normal_y
                    vtxData[vtxDataIndex.element++] = -normal_x

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = -normal_y
                    vtxData[vtxDataIndex.element++] = normal_x

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = joint_normal_x
                    vtxData[vtxDataIndex.element++] = joint_normal_y

                    vtxData[vtxDataIndex.element++] = cPos.x
                    vtxData[vtxDataIndex.element++] = cPos.y
                    vtxData[vtxDataIndex.element++] = -normal_y
                    vtxData[vtxDataIndex.element++] = normal_x

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = -normal_y
                    vtxData[vtxDataIndex.element++] = normal_x

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] =  normal_y
                    vtxData[vtxDataIndex.element++] = -normal_x

                    vtxData[vtxDataIndex.element++] = cPos.x
                    vtxData[vtxDataIndex.element++] = cPos.y
                    vtxData[vtxDataIndex.element++] = -normal_y
                    vtxData[vtxDataIndex.element++] = normal_x

                    vtxData[vtxDataIndex.element++] = bPos.x
                    vtxData[vtxDataIndex.element++] = bPos.y
                    vtxData[vtxDataIndex.element++] = normal_y
                    vtxData[vtxDataIndex.element++] = -normal_x

                    vtxData[vtxDataIndex.element++] = cPos.x
                    vtxData[vtxDataIndex.element++] = cPos.y
                    vtxData[vtxDataIndex.element++] = normal_y
                    vtxData[vtxDataIndex.element++] = -normal_x

                } else if (!curPos.isZeroPoint && !linePoints[index - 1].isZeroPoint) {
                    // This starts a new run after a zero point at index-2 with a plain quad.
                    val prev_pos = linePoints[index - 1]
                    val next_pos = linePoints[index]
                    var diff = next_pos - prev_pos
                    dx = diff.x
                    dy = diff.y
                    val len = sqrt(dy * dy + dx * dx)
                    dx /= len
                    dy /= len
                    appendSegmentQuadCopy(vtxData, vtxDataIndex, prev_pos, next_pos, dx, dy)
                }
            } else {
                val hasNext = (index + 1) < linePoints.size
                // As in buildLineArrays, this can match only at index 1, when point 2 is a zero
                // point.
                if (index >= 1 && !curPos.isZeroPoint && !linePoints[index - 1].isZeroPoint && hasNext && linePoints[index + 1].isZeroPoint) {
                    val prev_pos = linePoints[index - 1]
                    var diff = curPos - prev_pos
                    dx = diff.x
                    dy = diff.y
                    val len = sqrt(dy * dy + dx * dx)
                    dx /= len
                    dy /= len
                    appendSegmentQuadCopy(vtxData, vtxDataIndex, prev_pos, curPos, dx, dy)
                }
            }
        }
    }

    val loopCount = max(1, linePoints.size - 1)
    var prev_pos = FloatPoint()
    // The length buffer has the same size and group layout as in buildLineArrays.
    val lengthBuff = FloatArray(2*6*loopCount - (if(linePoints.size == 2) 0 else 6))
    var idx = 0
    var lengthDiff = 0
    var totalDiffDist = 0.0f
    linePoints.forEach{
        val curPos = it
        if (!curPos.isZeroPoint && !prev_pos.isZeroPoint) {
            val diff = curPos - prev_pos
            val diffDist = sqrt(diff.y * diff.y + diff.x * diff.x)
            // As in buildLineArrays, t here is a running distance along the current run. For
            // example, points (1,1), (4,5), (4,8) give segments of 5 and 3, so t becomes 5 and
            // then 8.
            totalDiffDist += diffDist
            if (idx < 3) {
                if (lengthDiff == 0) {
                    // first point
                    lengthBuff[lengthDiff++] = totalDiffDist
                    lengthBuff[lengthDiff++] = distAmt
                    lengthBuff[lengthDiff++] = distAmt

                    lengthBuff[lengthDiff++] = totalDiffDist
                    lengthBuff[lengthDiff++] = distAmt
                    lengthBuff[lengthDiff++] = totalDiffDist

                }
                lengthBuff[lengthDiff++] = totalDiffDist
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = totalDiffDist
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = totalDiffDist
            } else {
                lengthBuff[lengthDiff++] = totalDiffDist
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = totalDiffDist
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = totalDiffDist

                lengthBuff[lengthDiff++] = totalDiffDist
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = totalDiffDist
                lengthBuff[lengthDiff++] = distAmt
                lengthBuff[lengthDiff++] = totalDiffDist
            }
        } else {
            // A zero point on either side ends the run, so the next counted segment starts its sum
            // from zero.
            totalDiffDist = 0f
        }

        idx++
        prev_pos = curPos
    }
    // Each float takes 4 bytes at the buffer's current position, in the byte order the caller set
    // on the buffer. Running out of room throws BufferOverflowException.
    for(e in lengthBuff) byteBufferLineLength.putFloat(e)
    for(e in vtxData.sliceArray(0 until vtxDataIndex.element))  byteBuffer.putFloat(e)

    // array() returns the whole backing array, not just the bytes written now. Bytes past the
    // written part keep whatever an earlier call left there.
    val b1 = byteBufferLineLength.array()
    val b2 = byteBuffer.array()

    // clear() resets the position to 0 and the limit to the capacity, so the next call writes from
    // the start. It does not erase the contents of the returned arrays.
    byteBufferLineLength.clear()
    byteBuffer.clear()
    byteBuffer.position(0)
    byteBufferLineLength.position(0)
    // The callback gets the same backing arrays as the return value, not copies.
    if (!isDst) {
        callback?.invoke(b1, b2)
    }
    return Pair(b1, b2)
}

/**
 * Calls buildLineBytes on the calling thread, with isDst true and isLanLine false. The callback is
 * therefore not invoked, and the result comes only from the return value.
 */
fun buildLineBytesAsync(
    lineType: Int,
    dispatcher: CoroutineDispatcher,
    position: List<FloatPoint>,
    vtxByteBuffer: ByteBuffer,
    lineLengthBuffer: ByteBuffer,
    callback: ((ByteArray, ByteArray) -> Unit)?
): Pair<ByteArray, ByteArray> {
    // The buffers are passed in swapped order: lineLengthBuffer receives the length floats and
    // vtxByteBuffer receives the vertex floats.
    return buildLineBytes(position, lineType,true, callback,false, lineLengthBuffer, vtxByteBuffer)
}
