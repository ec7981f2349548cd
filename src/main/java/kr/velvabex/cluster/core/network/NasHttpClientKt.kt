/*
 * Holds the shared lenient JSON settings: unknown keys ignored, null properties omitted, invalid
 * values coerced to defaults, and defaults always encoded.
 */
@file:JvmName("NasHttpClientKt")

package kr.velvabex.cluster.core.network

import kotlinx.serialization.json.Json

/** Shared lenient JSON config: unknown keys ignored, invalid values coerced, defaults encoded. */
val AppJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
    encodeDefaults = true
}
