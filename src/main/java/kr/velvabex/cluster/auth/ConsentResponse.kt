/*
 * Serializable consent reply; every field has a default, so absent keys decode without failing.
 */
package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

@Serializable
data class ConsentResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val consentVersion: String? = null,
    val marketingAgreed: Boolean = false,
    val marketingUpdatedAt: String = "",
)
