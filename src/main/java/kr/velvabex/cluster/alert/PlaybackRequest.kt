/*
 * Models each kind of queued alert sound as a variant of one sealed type. Each variant stamps a
 * wall-clock enqueue time by default and maps itself to an AlertRequestKind. A Tts request can
 * later be wrapped in PreparedTts together with its synthesized file, and the wrapper reuses the
 * wrapped request's time and kind.
 */
package kr.velvabex.cluster.alert

import java.io.File

/** A request to play a single alert sound. */
sealed interface PlaybackRequest {
    val enqueuedAtMs: Long
    val kind: AlertRequestKind

    /** Built-in alert tone. */
    data class Beep(
        val sound: AlertSound,
        override val enqueuedAtMs: Long = System.currentTimeMillis(),
    ) : PlaybackRequest {
        override val kind: AlertRequestKind get() = AlertRequestKind.BEEP
    }

    /** Text-to-speech request. */
    data class Tts(
        val text: String,
        val fallbackClipKey: String,
        val voicePrefix: String,
        val forcePlay: Boolean = false,
        val bypassPersona: Boolean = false,
        val generation: Long = 0,
        override val enqueuedAtMs: Long = System.currentTimeMillis(),
    ) : PlaybackRequest {
        /**
         * Forced TTS is classed as a preview rather than as ordinary TTS.
         */
        override val kind: AlertRequestKind get() = if (forcePlay) AlertRequestKind.PREVIEW else AlertRequestKind.TTS
    }
    /** Pre-recorded voice clip. */
    data class Voice(
        val clipKey: String,
        val voicePrefix: String,
        override val enqueuedAtMs: Long = System.currentTimeMillis(),
    ) : PlaybackRequest {
        override val kind: AlertRequestKind get() = AlertRequestKind.VOICE
    }

    /** Preview of a raw resource, by name. */
    data class DirectRaw(
        val resName: String,
        override val enqueuedAtMs: Long = System.currentTimeMillis(),
    ) : PlaybackRequest {
        override val kind: AlertRequestKind get() = AlertRequestKind.PREVIEW
    }

    /** Preview of a local audio file. */
    data class DirectFile(
        val file: File,
        override val enqueuedAtMs: Long = System.currentTimeMillis(),
    ) : PlaybackRequest {
        override val kind: AlertRequestKind get() = AlertRequestKind.PREVIEW
    }
    /** TTS request together with its synthesized audio file, if any. */
    data class PreparedTts(
        val request: Tts,
        val audioFile: File?,
    ) : PlaybackRequest {
        /**
         * Delegating keeps the original enqueue time rather than the moment of wrapping.
         */
        override val enqueuedAtMs: Long get() = request.enqueuedAtMs
        override val kind: AlertRequestKind get() = request.kind
    }
}
