/*
 * Listener for the simulated-drive close view's hide animation. As it starts, the background runs
 * its own hide animation alongside. When it ends, the whole view is set GONE, so it no longer
 * takes layout space or input.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.component.KNComponentSimulDriveCloseView

internal class SimulDriveCloseHideListener(val closeView: KNComponentSimulDriveCloseView) : AnimationListener {

    override fun onAnimationStart(animation: Animation?) {
        val bgAnimation = AnimationUtils.loadAnimation(closeView.context, R.anim.kn_bottom_menu_bg_hide)
        closeView.binding.bottomMenuBg.startAnimation(bgAnimation)
    }

    override fun onAnimationEnd(animation: Animation?) {
        closeView.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}
