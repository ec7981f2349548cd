package kr.velvabex.cluster.poi

import kotlinx.serialization.Serializable

// POI 메타 응답. dataVersion / counts / sourceDate 를 담는다.
// 모든 필드에 기본값 — 서버 부분 필드 누락에 강하게.
@Serializable
data class PoiMetaResponse(
    val dataVersion: String? = null,
    val counts: Map<String, Int> = emptyMap(),
    val sourceDate: String? = null,
)
