/*
 * Holds a session check result for kotlinx.serialization; every property has a default, so omitted
 * keys still decode.
 */
package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

/**
 * An omitted valid key decodes as false.
 */
@Serializable
data class SessionCheckResponse(
    val valid: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val user: UserAccount? = null,
    val activeDeviceId: String? = null,
    val token: String? = null,
    val requiredConsentVersion: String? = null,
)
