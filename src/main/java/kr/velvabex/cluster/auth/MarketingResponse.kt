package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

/** 마케팅 수신 동의 변경 응답. */
@Serializable
data class MarketingResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val marketingAgreed: Boolean = false,
    val marketingUpdatedAt: String = "",
)
