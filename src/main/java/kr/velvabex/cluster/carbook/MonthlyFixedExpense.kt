package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

/**
 * Serializable record of one recurring monthly charge. The installment fields default to empty or
 * zero, so a plain subscription can leave them out when decoded, and paidRounds, being a Set,
 * keeps each paid round number only once.
 */
@Serializable
data class MonthlyFixedExpense(
    val id: String,
    val name: String,
    val category: ExpenseCategory = ExpenseCategory.SUBSCRIPTION,
    val amountWon: Long,
    val billingDay: Int = 1,
    val enabled: Boolean = true,
    val memo: String = "",
    /** 카드·은행. */
    val cardOrBank: String = "",

    // ── 할부형 필드 ──
    // 첫 회차 연월, 회차 수, 원금, 선납금, 금리(%)
    val startYm: String = "",
    val totalMonths: Int = 0,
    val principalWon: Long = 0L,
    val depositWon: Long = 0L,
    val interestRatePct: Double = 0.0,
    // 납부한 회차 번호
    val paidRounds: Set<Int> = emptySet(),
)
