/*
 * Serializable payload naming a user and device with a new display name.
 */
package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(val username: String, val deviceId: String, val displayName: String)
