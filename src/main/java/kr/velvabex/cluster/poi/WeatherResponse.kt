package kr.velvabex.cluster.poi

import kotlinx.serialization.Serializable

/** 날씨 조회 응답. 누락된 키는 기본값으로 채워진다. */
@Serializable
data class WeatherResponse(
    val ok: Boolean = false,
    val tempC: Double? = null,
    val humidity: Int? = null,
    val windMs: Double? = null,
    val rainMm: Double? = null,
    val label: String? = null,
    val icon: String? = null,
    val icyRisk: Boolean = false,
)
