/*
 * Adapts stopPreview to a Compose disposable effect, so leaving the composition calls it with the
 * same player and playing-id states.
 */
package kr.velvabex.cluster.ui.settings

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class StopPreviewOnDispose(private val mediaPlayer: MutableState<MediaPlayer?>, private val playingId: MutableState<String?>) : DisposableEffectResult {
    override fun dispose() {
        stopPreview(mediaPlayer, playingId)
    }
}
