/*
 * Sets the cluster theme to automatic, fixed light or fixed dark.
 */
package kr.velvabex.cluster.core.settings

/** 계기판 UI 테마 — 자동(조도·시간) / 수동 라이트·다크 */
enum class ClusterThemeMode(val label: String) {
    AUTO("자동 (조도·시간 동기화)"),
    LIGHT("라이트 모드 (주간)"),
    DARK("다크 모드 (야간)"),
}
