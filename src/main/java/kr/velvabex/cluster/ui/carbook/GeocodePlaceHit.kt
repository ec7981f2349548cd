/*
 * Carries one geocoding result: a place name and address with non-null coordinates, and the
 * place id, road address and category/distance line the backend adds.
 */
package kr.velvabex.cluster.ui.carbook

internal data class GeocodePlaceHit(
    val name: String,
    val address: String,
    val lat: Double,
    val lon: Double,
    val placeId: String = "",
    val roadAddress: String = "",
    val metaLine: String = "",
    val mainCategory: String = "",
    val dist: String = "",
)
