package kr.velvabex.cluster.poi

import kotlinx.serialization.Serializable

/** 서버 상태 확인(health) 응답. */
@Serializable
data class HealthResponse(
    val ok: Boolean = false,
    val service: String? = null,
    val version: String? = null,
)
