package kr.velvabex.cluster.auth

/**
 * 사용자의 마케팅 정보 수신동의 상태.
 */
data class MarketingConsent(
    val agreed: Boolean,
    val updatedAt: String,
)
