/*
 * Decodes a parking lot mesh, JSON of the lot's floors: {"floors": [{"refIdx", "spots": [{"styleKey",
 * "areas": [{"id", "type", "vertices": [x, y, ...]}]}], "lines": [{"styleKey", "vertices"}],
 * "borders": [...]}]}, vertices relative to the map centre. Empty or unreadable data gives a mesh
 * without floors.
 */
package com.brisavik.knsdk.decoder

import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.mesh.ParkingMesh
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Turns a parking lot's JSON bytes into a ParkingMesh. decode walks the floors array and builds
 * one LayerSetEntry per floor, keyed by refIdx, with its spots, lines and borders; geometry and
 * lines supply the vertex arrays. The floor map is attached only after every floor parses, so a
 * JSONException leaves floorMeshes null instead of partial.
 */
class ParkingMeshDecoder(private val scale: Float, private val bounds: MBR) {
    fun decode(parkingLotId: Int, bytes: ByteArray?): ParkingMesh {
        val mesh = ParkingMesh(parkingLotId)
        if (bytes == null || bytes.isEmpty()) return mesh
        try {
            // A missing floors array returns the mesh with floorMeshes untouched, unlike a parse
            // failure, which sets it to null.
            val floors = JSONObject(bytes.toString(Charsets.UTF_8)).optJSONArray("floors") ?: return mesh
            val floorMeshes = HashMap<Int, ParkingMesh.LayerSetEntry>()
            for (i in 0 until floors.length()) {
                val floor = floors.getJSONObject(i)
                val refIdx = floor.getInt("refIdx")
                // Floors that share a refIdx overwrite each other, so the last one wins.
                floorMeshes[refIdx] = ParkingMesh.LayerSetEntry(parkingLotId, refIdx, bounds).apply {
                    spots = floor.optJSONArray("spots")?.let { spots ->
                        (0 until spots.length()).map { s ->
                            val spot = spots.getJSONObject(s)
                            // An absent areas array gives the spot null areas rather than an empty
                            // list.
                            ParkingMesh.Spot(spot.optString("styleKey"), spot.optJSONArray("areas")?.let { areas ->
                                (0 until areas.length()).map { a ->
                                    val area = areas.getJSONObject(a)
                                    ParkingMesh.Area(area.getString("id"), area.optInt("type"), geometry(area))
                                }
                            })
                        }
                    }
                    lines = lines(floor.optJSONArray("lines"))
                    borders = lines(floor.optJSONArray("borders"))
                }
            }
            // Assigned only once every floor has parsed, so a failure midway publishes no partial
            // map.
            mesh.floorMeshes = floorMeshes
        } catch (e: JSONException) {
            mesh.floorMeshes = null
        }
        return mesh
    }

    private fun geometry(item: JSONObject): ParkingMesh.Geometry {
        val vertices = item.optJSONArray("vertices") ?: return ParkingMesh.Geometry(null)
        // Vertices stay flat as x, y pairs: [1.5, 2, 3, 4] gives four floats, two points; a
        // non-numeric entry throws and fails the whole decode.
        return ParkingMesh.Geometry(FloatArray(vertices.length()) { vertices.getDouble(it).toFloat() })
    }

    /**
     * Null when the array is absent, so a floor can tell missing lines from an empty list.
     */
    private fun lines(items: JSONArray?): List<ParkingMesh.Line>? = items?.let {
        (0 until it.length()).map { i -> ParkingMesh.Line(it.getJSONObject(i).optString("styleKey"), geometry(it.getJSONObject(i))) }
    }
}
