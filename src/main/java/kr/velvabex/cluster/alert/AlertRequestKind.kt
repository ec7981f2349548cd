/*
 * Kinds of alert playback request: beep, recorded voice, TTS, preview.
 */
package kr.velvabex.cluster.alert

enum class AlertRequestKind {
    BEEP,
    VOICE,
    TTS,
    PREVIEW,
}
