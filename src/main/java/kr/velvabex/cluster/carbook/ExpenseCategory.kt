/*
 * Lists the fixed expense categories, each carrying a display label, and is marked serializable
 * through kotlinx.serialization.
 */
package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

/**
 * 기본 지출 카테고리와 표시 라벨.
 */
@Serializable
enum class ExpenseCategory(val label: String) {
    CHARGING("충전비"),
    TOLL("통행료"),
    PARKING("주차비"),
    MAINTENANCE("정비/소모품"),
    WASH("세차"),
    INSURANCE("보험"),
    INSTALLMENT("할부/리스"),
    SUBSCRIPTION("구독"),
    OTHER("기타"),
}
