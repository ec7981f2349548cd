/*
 * Lists the AI integration modes, each pairing Korean UI text with two flags that other code can
 * branch on. supportsLlmRouteDecision marks modes where a language model may pick the route or
 * charger. supportsInAppControl marks modes where this app acts on the result itself. The desc
 * strings use trimIndent, which strips the shared indentation and the blank first and last lines
 * of each raw string.
 */
package kr.velvabex.cluster.core.settings

/**
 * [AiProviderMode] — AI 연동 모드별 라벨, 설명과 지원 기능.
 */
enum class AiProviderMode(
    val label: String,
    val shortTag: String,
    val routeCapability: String,
    val copilotCapability: String,
    val desc: String,
    val supportsLlmRouteDecision: Boolean,
    val supportsInAppControl: Boolean,
) {
    /**
     * This is the only mode with an LLM decision turned off while in-app control stays on.
     */
    ON_DEVICE_SMART(
        label = "📱 자체 스마트 엔진 (무료 · 기본)",
        shortTag = "자체 경로·충전소 분석 (무료 · 기본)",
        routeCapability = "🧭 경로탐색: 자체 알고리즘 최적 경로 분석 (AI 조건별 재판단 미사용)",
        copilotCapability = "⚡ 충전소 추천: 거리·주차요금·출력 기준 최적 충전소 계산 · 내비 원터치 전송",
        desc = """
            결제·키 입력 없이 자체 알고리즘으로 경로와 최적 충전소를 가장 빠르고 안정적으로 분석합니다.
        """.trimIndent(),
        supportsLlmRouteDecision = false,
        supportsInAppControl = true,
    ),

    /**
     * Both flags are true here, as in CUSTOM_OPENAI, so code that checks only the flags treats the
     * two modes alike.
     */
    GEMINI_API(
        label = "Google Gemini API (무료 티어 지원 · 추천)",
        shortTag = "★ 가는 길 최적 충전소·경로 AI 판단 · 맞춤 음성팩",
        routeCapability = "경로탐색: 자체 분석 + Gemini AI가 주행·주차 조건에 맞춰 최적 후보 직접 선정",
        copilotCapability = "활용 범위: 가는 길 최적 충전소 AI 추천 · 페르소나 맞춤 음성팩 · 내비 원터치 전송",
        desc = """
            Google AI Studio 무료 API 키(AIza...)만 입력하면 별도 크레딧 충전 없이 최적 경로·충전소 AI 판단과 맞춤 음성팩을 바로 사용합니다.
        """.trimIndent(),
        supportsLlmRouteDecision = true,
        supportsInAppControl = true,
    ),

    CUSTOM_OPENAI(
        label = "🏠 개인 Ollama / 로컬 AI 서버 (무료 셀프호스팅)",
        shortTag = "★ 개인 AI 서버 경로 · 최적 충전소 판단",
        routeCapability = "🧭 경로탐색: 자체 분석 + 개인 AI 서버가 최적 경로·충전소 직접 선정",
        copilotCapability = "🧠 활용 범위: 개인 서버 AI 기반 최적 충전소 추천 · 안내 브리핑 · 내비 전송 (과금 없음)",
        desc = """
            집 NAS·PC의 Ollama 등 OpenAI 호환 서버를 연결해 외부 과금 없이 AI 경로·충전소 재판단을 사용합니다.
        """.trimIndent(),
        supportsLlmRouteDecision = true,
        supportsInAppControl = true,
    ),

    /**
     * This is the only mode with both flags false, because the data is handed to an outside app
     * rather than acted on here.
     */
    EXTERNAL_APP_BRIDGE(
        label = "🚀 ChatGPT / Gemini 앱 넘기기 (외부 앱 전달 전용)",
        shortTag = "경로·충전소 분석 정보를 외부 AI 앱으로 전달",
        routeCapability = "🧭 경로탐색: 실시간 차량 상태와 경로·충전소 후보를 모아 ChatGPT/Gemini 앱으로 전달",
        copilotCapability = "💬 활용 범위: 외부 앱 전달 전용 (내편 앱 내 자동 후보 선택 · 안내 브리핑 미지원)",
        desc = """
            폰에 설치된 ChatGPT/Gemini 앱으로 실시간 차량 상태와 경로·충전소 분석 결과를 자동 복사·전달합니다.
        """.trimIndent(),
        supportsLlmRouteDecision = false,
        supportsInAppControl = false,
    );
}
