package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

/** 마케팅 수신동의 요청 바디. */
@Serializable
data class MarketingRequest(val agreed: Boolean)
