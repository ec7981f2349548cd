/*
 * Holds a Google ID token with device and app identity for login.
 */
package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

/**
 * Every field lacks a default, so decoding fails if one is absent.
 */
@Serializable
data class GoogleLoginRequest(
    val idToken: String,
    val deviceId: String,
    val appId: String,
    val appVersion: String,
)
