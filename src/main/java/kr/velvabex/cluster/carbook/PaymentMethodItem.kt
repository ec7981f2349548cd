/*
 * Serializable payment method entry; decoding needs all three fields, since none has a default.
 */
package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodItem(
    val id: String,
    val group: String,
    val name: String,
)
