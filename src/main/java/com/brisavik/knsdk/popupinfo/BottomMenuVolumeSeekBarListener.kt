/*
 * Lets a bottom-menu seek bar control volume. Each progress change is passed to the view, the hide
 * timer is paused while the bar is dragged, and on release the music stream volume is set and a
 * short sound is played.
 */
package com.brisavik.knsdk.popupinfo

import android.content.Context
import android.media.AudioManager
import android.widget.SeekBar
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.soundplayer.KNSoundPlayer
import com.brisavik.knsdk.ui.component.KNComponentBottomMenuView
import com.brisavik.knsdk.ui.view.KNHideTimerView

internal class BottomMenuVolumeSeekBarListener(private val view: KNComponentBottomMenuView) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        this.view.applyDeviceVolume(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        this.view.stopHideTimer()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        this.view.startHideTimer()
        with(this.view) {
            // Progress is divided by 15 and scaled by the stream maximum, then truncated. For
            // example, progress 7 with a maximum of 25 gives 7/15 × 25 ≈ 11.67, which becomes 11.
            val volumePosition = binding.bottomMenuPhoneVolumeSeekBar.progress.toFloat() / 15.0f
            volumeSettingUseCase.apply {
                (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).apply {
                    setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        (volumePosition * getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toInt(),
                        AudioManager.FLAG_SHOW_UI
                    )
                }
            }
            // The raw sound is read fully into a byte array and played at sndVolume.
            KNSoundPlayer.play(
                mutableListOf(context.resources.openRawResource(R.raw.snd_0).use { it.readBytes() }),
                sndVolume,
                false,
                null,
                null
            )
        }
    }
}
