/*
 * Holds one repayment round's payment, its principal and interest parts, and principal left.
 */
package kr.velvabex.cluster.ui.carbook

data class AmortizationRow(
    val round: Int,
    val ymLabel: String,
    val paymentWon: Long,
    val principalPartWon: Long,
    val interestPartWon: Long,
    val remainingPrincipalWon: Long,
)
