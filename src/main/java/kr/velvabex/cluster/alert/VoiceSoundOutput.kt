/*
 * Extends SoundOutput with clip-based voice playback: implementers must supply playVoice, and may
 * override speakText.
 */
package kr.velvabex.cluster.alert

/**
 * 음성 클립 재생 계약.
 *
 * @param clipKey 음성 클립 매니페스트 키 (예: "accident_zone").
 * @param voicePrefix 성별 prefix. 기본 "f".
 */
interface VoiceSoundOutput : SoundOutput {
    fun playVoice(clipKey: String, voicePrefix: String = "f")

    /** 안내 문구를 읽는다. 기본 구현은 fallbackClipKey 클립 재생으로 폴백한다. */
    fun speakText(
        text: String,
        fallbackClipKey: String = "accident_zone",
        voicePrefix: String = "f",
        bypassPersona: Boolean = false,
    ) {
        // The default ignores text and bypassPersona, so callers hear only the fallback clip.
        playVoice(fallbackClipKey, voicePrefix)
    }
}
