package kr.velvabex.cluster.vehicle

import kotlinx.serialization.Serializable

/** Tessie 차량 목록 응답: { results: [ {...} ] } */
@Serializable
internal data class TessieVehiclesResponse(val results: List<TessieVehicleItem> = emptyList())
