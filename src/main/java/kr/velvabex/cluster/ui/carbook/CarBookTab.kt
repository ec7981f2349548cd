/*
 * A fixed set of four tabs, each with the label shown for it.
 */
package kr.velvabex.cluster.ui.carbook

internal enum class CarBookTab(val label: String) {
    SUMMARY("요약·통계"),
    LEDGER("충전·지출"),
    CONSUMABLES("소모품"),
    MAINTENANCE("정비 이력"),
}
