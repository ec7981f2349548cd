/*
 * Map layer objects as MeshGeometryDecoder builds them from a mesh's bytes: vertices relative to
 * the map centre and the object's bounds, plus what each kind of object adds.
 */
package com.brisavik.knsdk.overlays

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR

open class MapObject {
    var poly = FloatArray(0)
    var mbr = MBR(IntPoint(), IntPoint())
}

class LineObject : MapObject()

class PolygonObject : MapObject() {
    var borders: Array<Border>? = null
    var borderIdcList = ShortArray(0)
}

class BuildingObject : MapObject() {
    var borders: Array<Border>? = null
    var buildingHeight: UByte = 0u
    var wallIdx = IndexTable(0, emptyArray())
    var roofLineIdx = IndexTable(0, emptyArray())
}

class SymbolObject : MapObject() {
    var size = 0f
    var position = FloatPoint()
    var intPos = IntPoint()
    var anchorIdx: Byte = 0

    /** The icon's quad around its anchor (x,y four times, counter-clockwise), sized by resize. */
    var vertices = FloatArray(8)

    /** Tile count the anchor was last projected for; -1 before the first projection. */
    var tileStamp = -1

    fun getLocation(): IntPoint = intPos

    fun resize(width: Float, height: Float) {
        val w = width / 2f
        val h = height / 2f
        vertices = floatArrayOf(-w, -h, w, -h, w, h, -w, h)
    }
}
