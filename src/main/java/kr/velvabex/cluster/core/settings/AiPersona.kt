/*
 * Selectable assistant personas, each with a Korean display label and a short description.
 */
package kr.velvabex.cluster.core.settings

enum class AiPersona(val label: String, val desc: String) {
    DEFAULT("🎙️ 기본 비서", "차분하고 정확한 스마트 드라이빙 비서"),
    F1_ENGINEER("🏎️ F1 레이스 엔지니어", "박스 박스! 프로 레이스 엔지니어 브리핑"),
    JARVIS("🤖 자비스", "보스, 지능형 테슬라 콕핏 어시스턴트"),
    FRIENDLY("😊 다정한 동승자", "따뜻하고 편안하게 챙겨주는 동승자"),
    BUSAN("🌊 부산 사투리", "유쾌하고 정감 있는 부산 사투리 코파일럿"),
    GRUMPY_GRANNY("👵 욕쟁이 할머니", "입은 험해도 속으론 끔찍이 걱정하는 정 많은 할머니")
}
