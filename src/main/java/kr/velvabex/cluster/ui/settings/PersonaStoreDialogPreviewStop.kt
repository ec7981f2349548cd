/*
 * Stops the preview by passing the player and playing-id states to stopPreview, then clears the
 * status message to null.
 */
package kr.velvabex.cluster.ui.settings

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

/**
 * 미리듣기 정지 + 상태 메시지 클리어.
 */
internal suspend fun stopPreviewAndClearStatus(
    mediaPlayer: MutableState<MediaPlayer?>,
    playingId: MutableState<String?>,
    statusMsg: MutableState<String?>,
) {
    stopPreview(mediaPlayer, playingId)
    statusMsg.value = null
}
