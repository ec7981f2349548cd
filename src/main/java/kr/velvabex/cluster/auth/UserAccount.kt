package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

/**
 * Every field but username has a default, so kotlinx.serialization treats the others as optional
 * and fills in these values when the input omits them; expiresAt alone may be null.
 */
@Serializable
data class UserAccount(
    val username: String,
    val name: String = "",
    val role: String = "user",
    val status: String = "active",
    val allowMultiDevice: Boolean = false,
    val apps: List<String> = emptyList(),
    val expiresAt: String? = null,
    val authProvider: String = "local",
    val picture: String = "",
    val consentVersion: String = "",
    val marketingAgreed: Boolean = false,
    val marketingUpdatedAt: String = "",
)
