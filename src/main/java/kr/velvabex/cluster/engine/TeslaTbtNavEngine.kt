/*
 * Adapts a fixed-width traffic bar to trip progress. Columns already driven become underscores,
 * and the part of the original bar that matches the remaining distance is resampled to fill the
 * columns left over.
 */
package kr.velvabex.cluster.engine

/**
 * 교통 막대 진행 조정 — 이미 지난 구간은 `_` 로 채우고, 남은 비율에 해당하는 원본 막대 뒷부분을
 * 남은 칸 수에 맞춰 늘이거나 줄여 붙인다.
 * [fetchTotalKm] 가 없거나 0.05 이하, [remainingDistKm] 가 없거나 음수, 또는 막대가 비었으면 원본을 그대로 돌려준다.
 */
fun progressTrafficBar(
    rawBar: String,
    remainingDistKm: Double?,
    fetchTotalKm: Double?,
    tripTotalKm: Double?,
): String {
    val width = rawBar.length
    val total = fetchTotalKm?.takeIf { it > 0.05 } ?: return rawBar
    val remainKm = remainingDistKm?.takeIf { it >= 0 } ?: return rawBar
    if (width == 0) return rawBar
    // 전체 거리는 fetchTotal 보다 작아지지 않게 한다.
    val denom = maxOf(tripTotalKm ?: total, total)
    // 지난 비율은 최대 0.92 로, 칸 수는 최대 width - 1 로 제한해 남은 칸이 항상 하나 이상 남는다.
    val grey = ((1.0 - remainKm / denom).coerceIn(0.0, 0.92) * width).toInt().coerceIn(0, width - 1)
    val remainCols = width - grey
    // 원본 막대 중 남은 거리(fetchTotal 기준)에 해당하는 시작 칸.
    val windowStartK = ((1.0 - (remainKm / total).coerceIn(0.0, 1.0)) * width).toInt().coerceIn(0, width - 1)
    val winBars = rawBar.substring(windowStartK)
    // Nearest-index sampling stretches or shrinks the window. If the trip total were 20, grey
    // would be 8 and the 2 columns left would take window indices 0 and 1.
    val trimmed = CharArray(remainCols) { i -> winBars[i * winBars.length / remainCols] }.concatToString()
    return "_".repeat(grey) + trimmed
}
