/*
 * Writes what ByteReader reads: little-endian numbers, booleans as one byte, and strings as an
 * Int length followed by their UTF-8 bytes (a null string as length 0).
 */
package com.brisavik.knsdk.actor

import java.io.ByteArrayOutputStream

class ByteWriter {
    val stream = ByteArrayOutputStream()

    fun writeBoolean(value: Boolean) = stream.write(if (value) 1 else 0)

    fun writeInt(value: Int) {
        for (i in 0 until 4) stream.write(value ushr (8 * i) and 0xFF)
    }

    fun writeLong(value: Long) {
        for (i in 0 until 8) stream.write((value ushr (8 * i) and 0xFF).toInt())
    }

    fun writeString(value: String?) {
        val bytes = value?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        writeInt(bytes.size)
        stream.write(bytes)
    }

    fun toByteArray(): ByteArray = stream.toByteArray()
}
