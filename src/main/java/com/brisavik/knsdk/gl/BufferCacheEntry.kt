/*
 * One slot of a BufferCache: the index of the GL buffer name it owns and whether its data has
 * already gone up to that buffer.
 */
package com.brisavik.knsdk.gl

class BufferCacheEntry(val key: String, @JvmField var index: Int) {

    @JvmField
    var uploaded: Boolean = false

    val isUploaded: Boolean get() = uploaded
}
