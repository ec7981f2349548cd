package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

/** 로그아웃 요청 바디. */
@Serializable
data class LogoutRequest(val username: String, val deviceId: String)
