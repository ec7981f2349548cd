/*
 * A decoded parking lot mesh: per floor (by its ref index) the floor's spots, lines and borders,
 * each with the style key the lot's styles resolve, and the spot query its status is asked with.
 */
package com.brisavik.knsdk.mesh

import com.brisavik.knsdk.common.util.MBR
import org.json.JSONObject

class ParkingMesh(val parkingLotId: Int) {
    /** A polygon of the floor, its vertices as x,y pairs relative to the map centre. */
    class Geometry(val vertices: FloatArray?)

    /** A parking area (one bay) of a spot. */
    class Area(val id: String, val type: Int, val geometry: Geometry) {
        /** Taken by a car, as the lot's last spot states said. */
        var occupied: Boolean = false
    }

    class Spot(val styleKey: String, val areas: List<Area>?) {
        var style: Any? = null
    }

    class Line(val styleKey: String, val geometry: Geometry) {
        var style: Any? = null
    }

    /** One floor of the lot. */
    class LayerSetEntry(val parkingLotId: Int, val floorRefIdx: Int, var bounds: MBR) {
        var floorName: String? = null
        var spots: List<Spot>? = null
        var lines: List<Line>? = null
        var borders: List<Line>? = null
        val spotsById = HashMap<String, Spot>()
        var spotQuery: JSONObject? = null
    }

    var floorMeshes: HashMap<Int, LayerSetEntry>? = null
}
