/*
 * Reads the SDK's binary data front to back: little-endian numbers, a byte as a signed Int, and
 * strings as UTF-8 bytes of a given length.
 */
package com.brisavik.knsdk.actor

import java.nio.ByteBuffer
import java.nio.ByteOrder

class ByteReader(data: ByteArray) {
    private val buffer: ByteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    fun readByte(): Int = buffer.get().toInt()

    fun readShort(): Short = buffer.getShort()

    fun readUShort(): UShort = buffer.getShort().toUShort()

    fun readInt(): Int = buffer.getInt()

    fun readNumber(): Int = buffer.getInt()

    fun readLong(): Long = buffer.getLong()

    fun readBytes(length: Int): ByteArray = ByteArray(length).also { buffer.get(it) }

    fun readString(length: Int): String = String(readBytes(length), Charsets.UTF_8)

    fun skip(count: Int) {
        buffer.position(buffer.position() + count)
    }
}
