/*
 * Speech voice options, each pairing a display label with a prefix.
 */
package kr.velvabex.cluster.core.settings

/** 음성 합성 화자 성별. */
enum class VoiceGender(val label: String, val prefix: String) {
    FEMALE("선희 (여성 Neural)", "f"),
    MALE("인준 (남성 Neural)", "m"),
}
