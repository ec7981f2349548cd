/*
 * Listener for the simulated-drive close view's show animation. It starts the background's show
 * animation at the same moment, so panel and background appear together; the end and repeat
 * callbacks need no work.
 */
package com.brisavik.knsdk.popupinfo

import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.component.KNComponentSimulDriveCloseView

internal class SimulDriveCloseShowListener(val closeView: KNComponentSimulDriveCloseView) : AnimationListener {

    override fun onAnimationStart(animation: Animation?) {
        val bgAnimation = AnimationUtils.loadAnimation(closeView.context, R.anim.kn_bottom_menu_bg_show)
        closeView.binding.bottomMenuBg.startAnimation(bgAnimation)
    }

    override fun onAnimationEnd(animation: Animation?) {}

    override fun onAnimationRepeat(animation: Animation?) {}
}
