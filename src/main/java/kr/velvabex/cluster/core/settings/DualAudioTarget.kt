/*
 * Lists which phone, or both, plays voice guidance in dual-phone mode.
 */
package kr.velvabex.cluster.core.settings

/**
 * 듀얼 모드에서 음성 안내를 들려줄 대상 폰. 사용자가 한쪽 또는 양쪽을 선택한다.
 */
enum class DualAudioTarget(val label: String) {
    MAIN_PHONE("메인폰에서 안내"),
    CLUSTER_PHONE("계기판폰에서 안내"),
    BOTH("양쪽 모두 안내"),
}
