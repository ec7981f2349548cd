/*
 * Holds one resolved alert; the defaults describe a normal state with no limit, distance, facility
 * or message.
 */
package kr.velvabex.cluster.engine

import kr.velvabex.cluster.core.model.AlertState

data class ResolvedAlert(
    val state: AlertState = AlertState.NORMAL,
    val speedLimitKmh: Int? = null,
    val remainingDistanceM: Int? = null,
    val facilityName: String? = null,
    val message: String = "",
)
