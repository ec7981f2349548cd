/*
 * Immutable snapshot of voice-pack generation: progress, active persona, status text, and
 * ready-clip counts per persona.
 */
package kr.velvabex.cluster.ai

import kr.velvabex.cluster.core.settings.AiPersona

data class VoicePackUiState(
    val isGenerating: Boolean = false,
    val generatingPersona: AiPersona? = null,
    val activeActionLabel: String = "준비 중",
    val progress: Int = 0,
    val total: Int = PersonaVoiceCatalog.CLIP_KEYS.size,
    val statusMessage: String? = null,
    val readyCounts: Map<AiPersona, Int> = emptyMap(),
    val customReadyCounts: Map<String, Int> = emptyMap(),
)
