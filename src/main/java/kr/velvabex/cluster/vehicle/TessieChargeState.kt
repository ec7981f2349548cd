package kr.velvabex.cluster.vehicle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tessie last_state.charge_state 중 배터리 잔량(%)과 주행가능거리(마일). */
@Serializable
internal data class TessieChargeState(
    @SerialName("battery_level") val batteryLevel: Int? = null,
    @SerialName("battery_range") val batteryRange: Double? = null
)
