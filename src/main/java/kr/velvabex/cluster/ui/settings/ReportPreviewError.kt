/*
 * Calls stopPreview on the shared player and id first, then shows the exception message in
 * statusMsg.
 */
package kr.velvabex.cluster.ui.settings

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal fun reportPreviewError(e: Exception, mediaPlayer: MutableState<MediaPlayer?>, playingId: MutableState<String?>, statusMsg: MutableState<String>) {
    stopPreview(mediaPlayer, playingId)
    statusMsg.value = "미리듣기 오류: ${e.message}"
}
