/*
 * Holds per-kWh charging prices in won for each charge type; kotlinx.serialization uses the
 * defaults for absent fields.
 */
package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

@Serializable
data class ChargingUnitPrices(
    val superchargerWonPerKwh: Int = 370,
    val dcFastWonPerKwh: Int = 347,
    val acSlowWonPerKwh: Int = 260,
    val homeWonPerKwh: Int = 160,
    val workWonPerKwh: Int = 160,
) {
    /**
     * As an expression, this when must cover every ChargeType, so a new constant fails compilation
     * until mapped here.
     */
    fun priceFor(type: ChargeType): Int = when (type) {
        ChargeType.SUPERCHARGER -> superchargerWonPerKwh
        ChargeType.DC_FAST -> dcFastWonPerKwh
        ChargeType.AC_SLOW -> acSlowWonPerKwh
        ChargeType.HOME -> homeWonPerKwh
        ChargeType.WORK -> workWonPerKwh
    }
}
