/*
 * Handles the bottom menu's volume slider. While the user drags, the menu's hide timer is paused.
 * On release, the timer restarts with a delay, the slider value becomes the menu's sound volume,
 * the delegate is told, and a sample sound plays at that volume.
 */
package com.brisavik.knsdk.popupinfo

import android.widget.SeekBar

import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.soundplayer.KNSoundPlayer
import com.brisavik.knsdk.ui.component.KNComponentBottomMenuView
import com.brisavik.knsdk.ui.view.KNHideTimerView

internal class BottomMenuVolumeListener(
        val bottomMenuView: KNComponentBottomMenuView
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Values during the drag are ignored; the volume is applied only when the drag ends.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        KNHideTimerView.stopTracking(bottomMenuView)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        KNHideTimerView.startTrackingWithDelay(bottomMenuView)

        // The progress is divided by 10, so a slider at 7 gives a volume of 0.7.
        bottomMenuView.sndVolume = bottomMenuView.binding.bottomMenuGuideVolumVolumeSeekBar.progress.toFloat() / 10f
        bottomMenuView.delegate?.bottomMenuViewChangeVolume(bottomMenuView.sndVolume)

        // Play a sample sound at the new volume
        KNSoundPlayer.play(
                mutableListOf(
                        bottomMenuView.context.resources.openRawResource(R.raw.snd_0).use { it.readBytes() }
                ),
                bottomMenuView.sndVolume,
                false,
                null,
                null
        )
    }
}
