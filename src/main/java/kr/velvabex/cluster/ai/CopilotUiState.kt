/*
 * Holds one immutable snapshot of the copilot screen: listening and thinking flags, the last
 * question and reply, route candidates with the chosen index, charger picks, a status notice and
 * card visibility.
 */
package kr.velvabex.cluster.ai

/**
 * Every field has a default, so a no-argument instance is an idle, empty state, and the data-class
 * copy lets one field change while the rest stay the same.
 */
data class CopilotUiState(
    val isListening: Boolean = false,
    val isThinking: Boolean = false,
    val lastQuestion: String = "",
    val lastReply: String = "",
    val appliedChanges: List<String> = emptyList(),
    val suggestedNavTarget: NavActionTarget? = null,
    val routeCandidates: List<AiRouteCandidate> = emptyList(),

    val selectedRouteIndex: Int? = null,

    val selectedRouteByLlm: Boolean = false,
    val selectedRouteReason: String = "",

    val activeEngineLabel: String = "",

    val lowArrivalAlertCharger: RecommendedCharger? = null,

    val lowArrivalEstPct: Int? = null,

    val cardCharger: RecommendedCharger? = null,

    val aiChargerPick: RecommendedCharger? = null,

    val aiChargerPickKey: String = "",

    val aiChargerPickAtMs: Long = 0L,

    val aiChargerPickDirectDistKm: Double = 0.0,

    val statusNotice: String? = null,

    val isCardVisible: Boolean = false
)
