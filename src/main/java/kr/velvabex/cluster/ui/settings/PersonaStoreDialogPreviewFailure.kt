/*
 * Stops the preview through stopPreview first, then replaces the status message with a fixed
 * Korean notice that preview playback failed.
 */
package kr.velvabex.cluster.ui.settings

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

/**
 * 미리듣기 정지 + "미리듣기 재생에 실패했습니다." 안내.
 */
internal suspend fun stopPreviewAndReportFailure(
    mediaPlayer: MutableState<MediaPlayer?>,
    playingId: MutableState<String?>,
    statusMsg: MutableState<String?>,
) {
    stopPreview(mediaPlayer, playingId)
    statusMsg.value = "미리듣기 재생에 실패했습니다."
}
