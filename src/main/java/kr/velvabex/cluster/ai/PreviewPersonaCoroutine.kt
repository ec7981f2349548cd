/*
 * Plays a persona voice preview through a fallback chain: an offline clip for non-default
 * personas, then a bundled raw resource, then a newly synthesized clip. Each path writes a status
 * message into the shared UI state, and a synthesized clip is dropped if the coroutine was
 * cancelled while it was being made.
 */
package kr.velvabex.cluster.ai

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Job

import kr.velvabex.cluster.alert.AlertSoundPlayer
import kr.velvabex.cluster.core.settings.AiPersona

/**
 * 선택한 페르소나의 오프라인 클립이나 번들 미리듣기 리소스가 있으면 즉시 재생하고,
 * 없으면 음성을 생성한 뒤 재생합니다.
 * DEFAULT 페르소나는 설정된 음성 성별의 기본 음성 리소스를 사용합니다.
 */
internal suspend fun PersonaVoicePackManager.previewPersona(
    persona: AiPersona,
    soundPlayer: AlertSoundPlayer,
) {
    if (persona != AiPersona.DEFAULT) {
        // DEFAULT skips this lookup and falls through to the voice-gender resource.
        val offline = resolveOfflineClip(persona, "cam_80")
        if (offline != null) {
            _uiState.value = _uiState.value.copy(
                statusMessage = "🔊 ${persona.label} 미리듣기 재생 중",
            )
            soundPlayer.playFileImmediateForPreview(offline)
            return
        }
    }

    // For example, a persona named CALM would map to "preview_calm".
    val resName =
        if (persona == AiPersona.DEFAULT) {
            "voice_${settingsRepo.settings.value.voiceGender.prefix}_cam_80"
        } else {
            "preview_${persona.name.lowercase()}"
        }

    // A false result means the resource could not be played, so the code moves on to synthesis.
    if (soundPlayer.playRawResImmediateForPreview(resName)) {
        _uiState.value = _uiState.value.copy(
            statusMessage = "🔊 ${persona.label} 미리듣기 재생 중",
        )
        return
    }

    val previewText = PersonaVoiceCatalog.previewLineFor(persona)
    // Only the persona is replaced, so synthesis keeps every other current setting.
    val previewSettings =
        settingsRepo.settings.value.copy(aiPersona = persona)
    _uiState.value = _uiState.value.copy(
        statusMessage = "⏳ ${persona.label} 미리듣기 음성 준비 중...",
    )
    val clip = synthesizeCachedForPersona(
        text = previewText,
        lockedSettings = previewSettings,
        allowSlowCloudTts = true,
    )
    // 합성 도중 취소되었으면 상태를 바꾸지 않고 종료
    val currentJob = coroutineContext[Job]!!
    // After cancellation the status stays at "preparing" and nothing plays.
    if (!currentJob.isActive) return
    if (clip != null) {
        _uiState.value = _uiState.value.copy(
            statusMessage = "🔊 ${persona.label} 미리듣기 재생 중",
        )
        soundPlayer.playFileImmediateForPreview(clip)
    } else {
        _uiState.value = _uiState.value.copy(
            statusMessage = "⚠️ 미리듣기 재생 실패 (네트워크 상태를 확인해 주세요)",
        )
    }
}
