/*
 * Holds a vehicle's decoded last-state JSON object, mapping its snake_case keys to Kotlin
 * properties.
 */
package kr.velvabex.cluster.vehicle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as null through the defaults.
 */
@Serializable
internal data class TessieLastState(
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("charge_state") val chargeState: TessieChargeState? = null
)
