/*
 * Carries login credentials plus device and app identity as a serializable payload.
 */
package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val deviceId: String,
    val appId: String,
    val appVersion: String,
)
