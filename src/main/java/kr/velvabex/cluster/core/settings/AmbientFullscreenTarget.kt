/*
 * Selects which phone, if any, uses the ambient fullscreen mode.
 */
package kr.velvabex.cluster.core.settings

/** 앰비언트 풀스크린 — 어느 기기에서 사용할지 */
enum class AmbientFullscreenTarget(val label: String) {
    CLUSTER_ONLY("계기판폰만"),
    MAIN_ONLY("메인폰만"),
    BOTH("둘 다"),
    OFF("사용 안 함"),
}
