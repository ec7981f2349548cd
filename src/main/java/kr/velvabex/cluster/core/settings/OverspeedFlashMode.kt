/*
 * Lists when the screen flashes on overspeed, each with a display label.
 */
package kr.velvabex.cluster.core.settings

/** 과속 알림 시 화면 깜빡임 모드. */
enum class OverspeedFlashMode(val label: String) {
    ALWAYS("항상"),
    SILENT_ONLY("무음·베이비만"),
    OFF("끄기"),
}
