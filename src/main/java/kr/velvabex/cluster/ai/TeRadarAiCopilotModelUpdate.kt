/*
 * Stores the given candidate model name in the AI copilot settings.
 */
package kr.velvabex.cluster.ai

internal suspend fun TeRadarAiCopilot.updateCandidateModel(candModel: String) {
    settingsRepo.update { it.copy(aiModelId = candModel) }
}
