package kr.velvabex.cluster.automation

/** 자동화 추천 프리셋 — 규칙 템플릿. */
data class AutomationPreset(
    val id: String,
    val icon: String,
    val title: String,
    val description: String,
    val badge: String,
    val buildRule: () -> AutomationRule,
)
