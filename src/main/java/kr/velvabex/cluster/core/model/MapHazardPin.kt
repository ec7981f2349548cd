package kr.velvabex.cluster.core.model

/**
 * Hazard marker on the map at the given latitude/longitude.
 */
data class MapHazardPin(
    val id: String,
    val kind: String,
    val lat: Double,
    val lon: Double,
    val label: String = "",
)
