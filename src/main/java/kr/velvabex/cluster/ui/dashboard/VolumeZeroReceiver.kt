/*
 * Keeps a Compose state flag showing whether media-stream volume is zero, refreshed whenever a
 * broadcast reaches this receiver, so observing composables recompose.
 */
package kr.velvabex.cluster.ui.dashboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

import androidx.compose.runtime.MutableState

internal class VolumeZeroReceiver(
    private val audioMgr: AudioManager?,
    private val mediaVolumeZero: MutableState<Boolean>
) : BroadcastReceiver() {
    /**
     * The intent's contents are ignored; the volume is always re-read from the audio service.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Without an AudioManager the volume is treated as non-zero.
        mediaVolumeZero.value =
            (audioMgr?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 1) == 0
    }
}
