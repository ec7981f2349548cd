/*
 * Two alert audio choices, each with a Korean display label.
 */
package kr.velvabex.cluster.core.settings

enum class AlertAudioMode(val label: String) {
    VOICE_AND_BEEP("Neural 음성 + 과속 비프음"),
    BEEP_ONLY("비프음만")
}
