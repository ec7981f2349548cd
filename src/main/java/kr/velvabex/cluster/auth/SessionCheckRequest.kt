/*
 * Serializable request holding three required strings, with no defaults: username, device id and
 * app id.
 */
package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

@Serializable
data class SessionCheckRequest(
    val username: String,
    val deviceId: String,
    val appId: String,
)
