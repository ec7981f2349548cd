/*
 * Enumerates the three roles a phone can take, each carrying a short display label and a longer
 * description; the two-phone roles MAIN_SENDER and CLUSTER_DISPLAY pair as sender and receiver.
 */
package kr.velvabex.cluster.core.settings

/**
 * 폰 역할 — 한 폰이 어떤 모드로 동작하는지 결정한다.
 * 두 폰 모드는 메인폰이 데이터를 수집해 계기판폰으로 무선 전송하는 패턴.
 */
enum class PhoneRole(val label: String, val desc: String) {
    STANDALONE(
        label = "단독 사용 (폰 1대)",
        desc = "폰 1대로 차량 연동·단속카메라·3D 계기판을 모두 사용합니다.",
    ),
    MAIN_SENDER(
        label = "메인폰 (주머니 속 송신기)",
        desc = "주머니에 둔 채로 테슬라·GPS·단속카메라 데이터를 수집해 계기판폰으로 무선 전송합니다.",
    ),
    CLUSTER_DISPLAY(
        label = "계기판폰 (공기계 전용 모니터)",
        desc = "핸들 앞 거치 전용 공기계입니다. 메인폰이나 차량 전원 감지 시 화면이 자동 켜지고 내리면 자동 꺼집니다.",
    ),
}
