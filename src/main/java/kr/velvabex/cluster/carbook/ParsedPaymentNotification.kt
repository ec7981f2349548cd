/*
 * Holds the fields parsed from one payment notification, with the amount in won; chargeType
 * defaults to null.
 */
package kr.velvabex.cluster.carbook

data class ParsedPaymentNotification(
    val kind: ParsedPaymentKind,
    val amountWon: Long,
    val title: String,
    val place: String,
    val operatorName: String,
    val chargeType: ChargeType? = null,
    val timestampMs: Long,
)
