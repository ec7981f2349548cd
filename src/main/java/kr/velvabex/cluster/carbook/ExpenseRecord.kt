/*
 * Holds one immutable expense entry with its date, category, title and amount in won, plus
 * optional odometer, place, payment, deposit, principal, months and interest fields.
 */
package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

/**
 * The five fields without defaults must be present when decoding, while any other missing field
 * takes its default value.
 */
@Serializable
data class ExpenseRecord(
    val id: Long,
    val dateEpochMs: Long,
    val category: ExpenseCategory,
    val title: String,
    val amountWon: Long,
    val odometerKm: Int? = null,
    val place: String = "",
    val memo: String = "",
    val source: RecordSource = RecordSource.MANUAL,
    val linkedRefId: String? = null,
    val customCategoryName: String = "",
    val customCategoryIcon: String = "",
    val paymentMethod: String = "",
    val excludeFromBudget: Boolean = false,
    val depositWon: Long? = null,
    val remainingPrincipalWon: Long? = null,
    val remainingMonths: Int? = null,
    val interestRatePct: Double? = null,
    val updatedAtMs: Long = 0L,
)
