/*
 * Carries one point of interest as decoded from the wire, before validation.
 */
package kr.velvabex.cluster.poi

import kotlinx.serialization.Serializable

/**
 * Defaults let payloads omit the name and every nullable field.
 */
@Serializable
data class PoiDto(
    val id: String,
    val type: String,
    val name: String = "",
    val lat: Double,
    val lon: Double,
    val speedLimit: Int? = null,
    val direction: Float? = null,
    val road: String? = null,
    val evAvailableCount: Int? = null,
    val evTotalCount: Int? = null,
    val evMaxOutputKw: Int? = null,
    // 도로 축 방위
    val roadAxis: Float? = null,
)
