/*
 * Lists the parking-fee preferences for charger recommendations, each with a full label, a short
 * label and text that explains the order in which charger candidates are ranked.
 */
package kr.velvabex.cluster.core.settings

/** 충전소 주차 단가 우선 설정 */
enum class ChargerParkingPref(val label: String, val shortLabel: String, val desc: String) {
    FREE_OR_GRACE(
        label = "무료 · 회차무료 우선",
        shortLabel = "무료·회차우선",
        desc = "무료 주차 → 회차 시간 내 충전 가능 → 유료 분당 최저가 순으로 판단합니다.",
    ),
    STRICT_FREE(
        label = "무료 주차장만",
        shortLabel = "무료만",
        desc = "주차비 완전 무료인 곳을 최우선으로 찾고, 경로 주변에 없을 때만 차선책을 추천합니다.",
    ),
    ANY(
        label = "주차요금 무관",
        shortLabel = "요금무관",
        desc = "주차요금 상관없이 경로에서 가장 가깝고 출력이 빠른 충전소를 우선 추천합니다.",
    ),
}
