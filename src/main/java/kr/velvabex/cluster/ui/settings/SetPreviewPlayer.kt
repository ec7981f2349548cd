/*
 * Stores the given player in the shared state that is also passed to stopPreview.
 */
package kr.velvabex.cluster.ui.settings

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal fun setPreviewPlayer(mp: MediaPlayer, mediaPlayer: MutableState<MediaPlayer?>) {
    mediaPlayer.value = mp
}
