/*
 * Smallest and largest value of one coordinate in an interleaved vertex array: the values at
 * offset, offset + stride, ... below end (for example x of (x, y) pairs is offset 0, stride 2).
 * An empty range gives 0.
 */
package com.brisavik.knsdk.arrays

object StrideBounds {
    fun min(values: FloatArray, offset: Int, end: Int, stride: Int): Float {
        if (offset >= end) return 0f
        var result = values[offset]
        for (i in offset + stride until end step stride) if (values[i] < result) result = values[i]
        return result
    }

    fun max(values: FloatArray, offset: Int, end: Int, stride: Int): Float {
        if (offset >= end) return 0f
        var result = values[offset]
        for (i in offset + stride until end step stride) if (values[i] > result) result = values[i]
        return result
    }
}
