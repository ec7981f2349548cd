package kr.velvabex.cluster.automation

/** 자동화 전체 상태(장소·규칙·로그). */
data class AutomationState(
    val places: List<SavedPlace> = emptyList(),
    val rules: List<AutomationRule> = emptyList(),
    val logs: List<AutomationLog> = emptyList(),
)
