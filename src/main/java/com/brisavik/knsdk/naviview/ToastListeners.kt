/*
 * Ends a toast's fade-in by scheduling its fade-out: a wide toast stays 3 s, a compact one 2 s.
 */
package com.brisavik.knsdk.naviview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.brisavik.knsdk.ui.view.KNCustomToastView

internal class ToastShowListener(private val view: KNCustomToastView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.postDelayed({ view.hide() }, 3000L)
    }
}

internal class ToastHideListener(private val view: KNCustomToastView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.postDelayed({ view.hide() }, 2000L)
    }
}
