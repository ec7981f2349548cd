/*
 * Turns stored automation settings into Korean display labels. Place types match without regard to
 * case, and day lists become a group name or a run of day letters.
 */
package kr.velvabex.cluster.automation

import java.util.Locale

/** 장소 종류 → 한글 라벨. */
fun placeLabel(placeType: String): String = when (placeType.uppercase(Locale.US)) {
    "HOME" -> "집"
    "WORK" -> "회사"
    "FAVORITE" -> "즐겨찾기"
    "OUTSIDE_SAVED" -> "집·회사·즐겨찾기 외"
    else -> "모든 장소"
}

/** 요일 목록(1=월 ~ 7=일) → 한글 요약. */
fun formatDaysKo(days: List<Int>): String {
    val sorted = days.sorted()
    return when {
        sorted == listOf(1, 2, 3, 4, 5) -> "평일"
        sorted == listOf(6, 7) -> "주말"
        sorted == listOf(1, 2, 3, 4, 5, 6, 7) -> "매일"
        // An empty list reads the same as all seven days.
        sorted.isEmpty() -> "매일"
        else -> {
            val names = listOf("월", "화", "수", "목", "금", "토", "일")
            // Out-of-range days clamp to Monday or Sunday, so [1, 3, 9] gives "월수일". Duplicates
            // stay, so [1, 1, 2] gives "월월화".
            sorted.joinToString("") { names[(it - 1).coerceIn(0, 6)].toString() }
        }
    }
}
