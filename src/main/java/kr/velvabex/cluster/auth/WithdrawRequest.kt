/*
 * Serializable withdrawal payload; no field has a default, so decoding requires all three.
 */
package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

@Serializable
data class WithdrawRequest(
    val username: String,
    val deviceId: String,
    val reason: String,
)
