/*
 * Holds one place-search hit: its name, address, optional category and coordinates.
 */
package kr.velvabex.cluster.automation

data class PlaceSearchCandidate(
    val name: String,
    val address: String,
    val category: String = "",
    val lat: Double,
    val lon: Double,
)
