/*
 * Serializable withdrawal reply; missing fields decode as ok false and a null message.
 */
package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

@Serializable
data class WithdrawResponse(
    val ok: Boolean = false,
    val message: String? = null,
)
