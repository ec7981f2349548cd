/*
 * Stores a place with a radius and round-trips it through JSON, writing type as the enum name that
 * fromJson reads back via SavedPlaceType.fromWire.
 */
package kr.velvabex.cluster.automation

import org.json.JSONObject

data class SavedPlace(
    val id: String,
    val type: SavedPlaceType,
    val name: String,
    val address: String = "",
    val lat: Double,
    val lon: Double,
    val radiusM: Int = 200,
    val enabled: Boolean = true,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("type", type.name)
        put("name", name)
        put("address", address)
        put("lat", lat)
        put("lon", lon)
        put("radiusM", radiusM)
        put("enabled", enabled)
    }

    companion object {
        fun fromJson(json: JSONObject): SavedPlace? {
            val lat = json.optDouble("lat", Double.NaN)
            val lon = json.optDouble("lon", Double.NaN)
            // Missing or non-numeric coordinates read as NaN, so such records yield null instead
            // of a place.
            if (lat.isNaN() || lon.isNaN()) return null
            val type = SavedPlaceType.fromWire(json.optString("type"))
            return SavedPlace(
                id = json.optString("id").ifBlank { "place_${type.name.lowercase()}" },
                type = type,
                name = json.optString("name").ifBlank { type.label },
                address = json.optString("address", ""),
                lat = lat,
                lon = lon,
                radiusM = json.optInt("radiusM", 200).coerceIn(50, 1000),
                enabled = json.optBoolean("enabled", true),
            )
        }
    }
}
