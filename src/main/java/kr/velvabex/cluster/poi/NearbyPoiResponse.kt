/*
 * Decoded nearby-POI reply; every field has a default, so a payload missing keys still decodes
 * with success true, null metadata and no items.
 */
package kr.velvabex.cluster.poi

import kotlinx.serialization.Serializable

@Serializable
data class NearbyPoiResponse(
    val success: Boolean = true,
    val dataVersion: String? = null,
    val generatedAt: String? = null,
    val items: List<PoiDto> = emptyList(),
)
