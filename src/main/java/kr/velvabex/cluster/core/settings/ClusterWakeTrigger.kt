/*
 * Chooses what turns on the cluster phone's screen: the vehicle unlocking or its center display
 * coming on, or a wireless link to the car and main phone. Each description also says when the
 * screen drops back to OLED power saving.
 */
package kr.velvabex.cluster.core.settings

/** 계기판폰 화면 점등 트리거 */
enum class ClusterWakeTrigger(val label: String, val desc: String) {
    TESLA_UNLOCK_OR_SCREEN("잠금해제 · 액정 ON 연동", "테슬라 문 잠금해제 또는 센터 액정이 켜지면 즉시 점등되고, 문 잠김·액정 꺼짐 시 OLED 초절전으로 전환합니다."),
    BLE_CONNECTION("차량·메인폰 연결 시 즉시 켜짐", "메인폰·차량이 무선 연결되면 바로 켜지고, 연결이 끊어지면 즉시 OLED 초절전으로 전환합니다."),
}
