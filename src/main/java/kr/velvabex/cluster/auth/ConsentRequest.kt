/*
 * Serializable consent payload: a version string plus each item's agreed flag.
 */
package kr.velvabex.cluster.auth

import kotlinx.serialization.Serializable

@Serializable
data class ConsentRequest(
    val version: String,
    val items: Map<String, Boolean>,
)
