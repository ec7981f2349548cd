/*
 * Decodes one vehicle entry, pairing its VIN with its optional last state.
 */
package kr.velvabex.cluster.vehicle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing vin decodes as an empty string, not null.
 */
@Serializable
internal data class TessieVehicleItem(
    val vin: String = "",
    @SerialName("last_state") val lastState: TessieLastState? = null
)
