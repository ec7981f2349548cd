/*
 * Carries one geocoding result: a place name and address with non-null coordinates.
 */
package kr.velvabex.cluster.ui.carbook

internal data class GeocodePlaceHit(
    val name: String,
    val address: String,
    val lat: Double,
    val lon: Double,
)
