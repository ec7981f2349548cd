/*
 * A layer of fetched map data as the mesh builders make it: its id and style, its map objects and
 * labels, and the corners of the area it covers.
 */
package com.brisavik.knsdk.core

import com.brisavik.knsdk.common.util.FloatPoint

object MapFetcher {
    class LayerStyle(val id: Int)

    class Label(val labelId: Int, val textId: Int, val styleId: Int) {
        var minLevel: Int = 0
        var maxLevel: Int = 0
        var offsetX: Float = 0f
        var offsetY: Float = 0f
    }

    class MapFetchRequest(
        val id: Int,
        val style: LayerStyle,
        val corners: List<FloatPoint>,
        val objects: List<Any>?,
        val labels: List<Label>?
    )
}
