/*
 * Collects the quads of one symbol layer for a single upload: vertices (x,y floats) appended in
 * order, and 16-bit indices that each caller numbers from 0 for its own quad and that are shifted
 * by the vertices added before it (advance moves that base by the quad's float count).
 */
package com.brisavik.knsdk.gl

class VertexBuilder {
    private var vertices = FloatArray(1024)
    private var vertexSize = 0
    private var indexList = ShortArray(512)
    private var indexSize = 0
    private var base = 0

    fun begin() = clear()

    fun clear() {
        vertexSize = 0
        indexSize = 0
        base = 0
    }

    /** Drops arrays grown for a large layer. */
    fun reset() {
        vertices = FloatArray(1024)
        indexList = ShortArray(512)
        clear()
    }

    /** Appends a quad's corners; corners is the number of x,y pairs the caller means to add. */
    fun addVertices(corners: Int, data: FloatArray) {
        if (vertexSize + data.size > vertices.size) vertices = vertices.copyOf(maxOf(vertices.size * 2, vertexSize + data.size))
        data.copyInto(vertices, vertexSize)
        vertexSize += data.size
    }

    fun addIndices(data: ShortArray) {
        if (indexSize + data.size > indexList.size) indexList = indexList.copyOf(maxOf(indexList.size * 2, indexSize + data.size))
        for (index in data) indexList[indexSize++] = (base + index).toShort()
    }

    fun advance(floatCount: Int) {
        base += floatCount / 2
    }

    fun indices(): ShortArray = indexList.copyOf(indexSize)

    fun vertexData(): FloatArray = vertices

    fun vertexCount(): Int = vertexSize
}
