package kr.velvabex.cluster.ai

import kr.velvabex.cluster.core.settings.AiPersona

/**
 * 페르소나별 음성 재현 프로필.
 */
data class PersonaVoiceProfile(
    val persona: AiPersona,
    val nasVoiceKey: String,
    val nasRate: String,
    val nasPitch: String,
    val nasVoiceLabel: String,
    val openAiVoice: String,
    val geminiVoiceName: String,
    val actingInstruction: String,
)
