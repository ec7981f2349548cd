/*
 * A map label (POI icon and text) as the label placer and the overlap solver lay it out: its map
 * and screen positions, the icon and text rectangles with their quad corners, the merged quad
 * buffers of a label group, and what its cached layout was made for.
 */
package com.brisavik.knsdk.overlays

import android.graphics.RectF
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.styleinfo.BoundsInfo

class MapText : Comparable<MapText> {
    /** Label kind of the style (2 is shown only at zoom 3 and below). */
    var type: Int = 0

    var styleCode: Int = -1

    /** Map position and its offset copy on screen. */
    var position: FloatPoint = FloatPoint()
    var screenPos: FloatPoint = FloatPoint()

    /** World position and where unproject puts it on screen. */
    var worldPosition: FloatPoint = FloatPoint()
    var screenPosition: FloatPoint = FloatPoint()

    var visible: Boolean = false

    /** Zoom level the label was last placed for. */
    var level: Int = 0

    /** Text lines of a multi-line label. */
    var multiLine: Boolean = false
    var lines: List<String?>? = null

    /** Rectangles around the anchor, and their union. */
    var iconRect: RectF = RectF()
    var textRect: RectF = RectF()
    var bounds: RectF = RectF()

    /** Quad corners of the rectangles (x,y four times), and both in one buffer. */
    var iconVerts: FloatArray = FloatArray(8)
    var textVerts: FloatArray = FloatArray(8)
    var vertBuffer: FloatArray = FloatArray(16)

    /** Quad coordinates the group merge reads: left, top, right, ..., bottom at index 5. */
    var iconCoords: FloatArray = FloatArray(8)
    var textCoords: FloatArray = FloatArray(8)

    /** Merged quads of the group this label leads. */
    var vertices: FloatArray? = null
    var indices: ShortArray? = null

    /** What the cached layout was made for: 1 normal or 2 alternative style, bounds hash, scale. */
    var layerKind: Int = 0
    var boundsHash: Int = 0
    var scale: Float = 0f

    var boundsInfo: BoundsInfo? = null

    /** Id of the map text (-1 none). */
    var id: Long = -1L

    /** Camera version (the renderer's tileCount) screenPosition was projected at; -1 = never. */
    var projectedVersion: Int = -1

    /** Names of a stored map text, the text it refers to (-1 none) and its rotation (0 none). */
    var names: List<String>? = null
    var referenceId: Long = -1L
    var rotation: Float = 0f

    /** The overlap solver places labels in the order of their kind. */
    override fun compareTo(other: MapText): Int = type.compareTo(other.type)
}
