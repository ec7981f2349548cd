/*
 * Sends a rule sentence to the repository for parsing and writes the outcome into Compose state:
 * the preview on success, or an error message on failure.
 */
package kr.velvabex.cluster.ui.control

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.automation.AutomationRepository
import kr.velvabex.cluster.automation.NaturalRuleParseResult

private suspend fun parseNaturalRuleInto(
    repository: AutomationRepository,
    q: String,
    aiApiKey: String,
    aiProviderHint: String,
    vehicleVin: String,
    currentLat: Double?,
    currentLon: Double?,
    nlPreview: MutableState<NaturalRuleParseResult?>,
    nlError: MutableState<String?>,
    nlParsing: MutableState<Boolean>,
) {
    repository.parseNaturalRule(q, aiApiKey, aiProviderHint, vehicleVin, currentLat, currentLon)
        .onSuccess { nlPreview.value = it }
        .onFailure { nlError.value = it.message ?: "문장을 해석하지 못했습니다." }
    // Reached after either outcome, which ends the parsing state.
    nlParsing.value = false
}
