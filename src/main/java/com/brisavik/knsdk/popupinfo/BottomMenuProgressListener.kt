/*
 * Writes each reported progress value to the bottom menu's progress bar, then restarts its hide
 * timer.
 */
package com.brisavik.knsdk.popupinfo

import com.brisavik.knsdk.ui.component.KNComponentBottomMenuView

class BottomMenuProgressListener(private val view: KNComponentBottomMenuView) : (Int) -> Unit {
    override fun invoke(value: Int) {
        view.binding.bottomMenuPhoneVolumeSeekBar.progress = value
        view.stopHideTimer()
        view.startHideTimer()
    }
}
