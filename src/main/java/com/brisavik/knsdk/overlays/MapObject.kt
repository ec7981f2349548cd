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
}
