/*
 * Holds a login reply; every field has a default, so missing keys still decode.
 */
package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

/**
 * An absent success key reads as false.
 */
@Serializable
data class LoginResponse(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val user: UserAccount? = null,
    val token: String? = null,
    val isNewUser: Boolean = false,
    val requiredConsentVersion: String? = null,
)
