/*
 * A traffic mesh ready for GL: its interleaved triangle-strip vertex bytes (9 floats a vertex) and
 * the key its GL buffer is cached under.
 */
package com.brisavik.knsdk.mesh

class CachedMesh2(val meshKey: String, val vertexData: ByteArray?)
