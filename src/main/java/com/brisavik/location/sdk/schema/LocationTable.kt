/*
 * Declares an empty FlatBuffers table type whose only member is a vtable offset constant of zero.
 */
package com.brisavik.location.sdk.schema

import com.google.flatbuffers.Table

class LocationTable : Table() {

    companion object {
        const val VT_OFFSET = 0
    }
}
