/*
 * Packs floats into a byte blob (four bytes each, native order) for the stored mesh records.
 */
package com.brisavik.knsdk.actor

import java.nio.ByteBuffer
import java.nio.ByteOrder

object FloatBytes {
    @JvmStatic
    fun toByteArray(values: FloatArray): ByteArray {
        val buffer = ByteBuffer.allocate(values.size * 4).order(ByteOrder.nativeOrder())
        buffer.asFloatBuffer().put(values)
        return buffer.array()
    }

    @JvmStatic
    fun toByteArray(values: ShortArray): ByteArray {
        val buffer = ByteBuffer.allocate(values.size * 2).order(ByteOrder.nativeOrder())
        buffer.asShortBuffer().put(values)
        return buffer.array()
    }
}
