/*
 * An object the SDK writes to and reads back from its binary form.
 */
package com.brisavik.knsdk.common.protocol

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.actor.ByteWriter

interface KNSerializable {
    fun deSerialize(aBr: ByteReader): Boolean

    fun serialize(aBw: ByteWriter)
}
