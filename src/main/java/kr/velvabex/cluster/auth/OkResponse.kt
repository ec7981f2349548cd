package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

/**
 * Response carrying a single success flag, which defaults to true.
 */
@Serializable
data class OkResponse(
    val ok: Boolean = true,
)
