/*
 * Describes a saved charger as a serializable value record.
 */
package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; lat and lon stay null unless given.
 */
@Serializable
data class FavoriteCharger(
    val id: String,
    val name: String,
    val unitPriceWon: Int,
    val chargeType: ChargeType = ChargeType.AC_SLOW,
    val operatorName: String = "",
    val lat: Double? = null,
    val lon: Double? = null,
)
