/*
 * Finds the key stored for a vertex array in a label map keyed by the array's content hash.
 */
package com.brisavik.knsdk.render

object VertexHashLookup {
    /** The key stored under the content hash of [vertices], or null when there is none. */
    @JvmStatic
    fun find(vertices: FloatArray, labelMap: Map<Int, String>): String? = labelMap[vertices.contentHashCode()]
}
