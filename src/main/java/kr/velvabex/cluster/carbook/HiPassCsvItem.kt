package kr.velvabex.cluster.carbook

/**
 * 하이패스 CSV 항목 DTO 입니다.
 */
data class HiPassCsvItem(
    val dateEpochMs: Long,
    val title: String,
    val place: String,
    val amountWon: Long,
    val memo: String = ""
)
