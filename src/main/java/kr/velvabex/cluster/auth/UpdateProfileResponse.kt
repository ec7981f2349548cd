/*
 * Serializable result holding a success flag, optional message and optional user.
 */
package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as false or null.
 */
@Serializable
data class UpdateProfileResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val user: UserAccount? = null,
)
