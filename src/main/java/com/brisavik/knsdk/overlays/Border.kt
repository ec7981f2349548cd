/*
 * Outline index lists of decoded map geometry: a Border is one run of vertex indices with its
 * outline type; an IndexTable holds one index array per ring of a building.
 */
package com.brisavik.knsdk.overlays

class Border(count: Int) {
    var type: Int = 0
    val indices = ShortArray(count)
}

object BorderFactory {
    fun create(count: Int): Border = Border(count)
}

class IndexTable(val count: Int, val indices: Array<ShortArray?>)
