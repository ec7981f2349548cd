/*
 * Wraps two FlatBuffers steps: opening a table and writing one offset field into it.
 */
package com.brisavik.location.sdk.flatbuffers

import com.google.flatbuffers.FlatBufferBuilder

object TableBuilderHelper {
    /**
     * Starts a table on [builder] and adds an offset field to that same builder.
     * [offsetBuilder] and the name parameters are not used beyond the parameter checks.
     */
    @JvmStatic
    fun addTableOffset(builder: FlatBufferBuilder, builderName: String, numFields: Int, offsetBuilder: FlatBufferBuilder,
                       offsetBuilderName: String, slot: Int, offset: Int, defaultValue: Int) {
        // The table is left open, so the caller must add any other fields and end the table on the
        // same builder.
        builder.startTable(numFields)
        builder.addOffset(slot, offset, defaultValue)
    }
}
