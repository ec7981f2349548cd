/*
 * Shows a one-line toast banner that fades in over 500 ms and fades out through hide(). The two
 * companion entry points write the text and the width mode into the inflated binding on every
 * call. They start a fade-in only when the banner is neither flagged as showing nor already
 * visible, so a repeated call while it is up just replaces the text. isShowing and isCompact are
 * set on show and cleared only when the hide animation ends. onDensityChanged reapplies the
 * dimension resources to the root, the banner and the text.
 */
package com.brisavik.knsdk.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import com.brisavik.knsdk.R
import com.brisavik.knsdk.naviview.ToastHideListener
import com.brisavik.knsdk.naviview.ToastShowListener
import com.brisavik.knsdk.popupinfo.applyMargins
import com.brisavik.knsdk.popupinfo.applyPadding
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.popupinfo.setTextSizeRes
import com.brisavik.knsdk.ui.component.KNComponentView
import com.brisavik.knsdk.ui.databinding.CustomToastBinding

class KNCustomToastView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : KNComponentView(context, attributeSet, defStyle) {

    /**
     * The component lifecycle hooks do nothing here, so state changes come only through the
     * companion functions, hide() and onDensityChanged.
     */
    override fun setViewState() { }
    override fun initialize() { }
    override fun setDarkMode() { }
    override fun layoutSubViews() { }
    override fun checkVisibility() = Unit
    override fun setComponentValue() { }
    override fun setStatusBarHeight() { }

    /**
     * Inflated and attached to this view at construction, so bgLayout and customToastTxt exist
     * before any show or hide call.
     */
    internal val binding = CustomToastBinding.inflate(LayoutInflater.from(context), this, true)

    internal var isShowing = false
    internal var isCompact = false

    companion object {
        @JvmStatic
        fun showWideToast(view: KNCustomToastView, str: String) {
            with(view) {
                setMargin(true)
                binding.bgLayout.setBackgroundResource(R.drawable.kn_custom_toast_bg_night)
                binding.bgLayout.setBackgroundResource(R.drawable.kn_custom_toast_bg)
                binding.customToastTxt.text = str
                // Content and width are applied before this guard, so a call while the toast is up
                // swaps its text without restarting the fade.
                if (isShowing || binding.bgLayout.visibility == VISIBLE) return
                isShowing = true
                binding.bgLayout.apply {
                    alpha = 0f
                    visibility = VISIBLE
                    animate().setDuration(500).alpha(1f).setListener(ToastShowListener(view))
                }
            }
        }

        @JvmStatic
        fun showCompactToast(view: KNCustomToastView, text: String?) {
            with(view) {
                setMargin(false)
                binding.bgLayout.setBackgroundResource(R.drawable.kn_custom_toast_bg)
                // A null text shows an empty banner rather than failing.
                binding.customToastTxt.text = text ?: ""
                if (isShowing || binding.bgLayout.visibility == VISIBLE) return
                isShowing = true
                // isCompact is set only on this path, and hide() resets it when its fade ends.
                isCompact = true
                binding.bgLayout.apply {
                    alpha = 0f
                    visibility = VISIBLE
                    animate().setDuration(500).alpha(1f).setListener(ToastHideListener(view))
                }
            }
        }
    }

    /**
     * Wide mode gives the text MATCH_PARENT width and compact mode WRAP_CONTENT; the height is
     * MATCH_PARENT either way, and a new params object replaces the old one.
     */
    private fun setMargin(isWide: Boolean) {
        RelativeLayout.LayoutParams.MATCH_PARENT.let {
            val width = if (isWide) it else RelativeLayout.LayoutParams.WRAP_CONTENT
            RelativeLayout.LayoutParams(width, it)
        }.also {
            binding.customToastTxt.layoutParams = it
        }
    }

    override fun onDensityChanged() {
        binding.root.setSizeDimens(height = R.dimen.size_50)
        binding.bgLayout.run {
            setSizeDimens(height = R.dimen.size_42)
            applyPadding(left = R.dimen.size_20, right = R.dimen.size_20)
            applyMargins(bottom = R.dimen.size_8)
        }
        binding.customToastTxt.setTextSizeRes(R.dimen.size_16)
    }

    fun hide() {
        // GONE is set only when the fade-out ends, so a second hide() during the fade passes this
        // check and starts the fade again from full alpha.
        if (binding.bgLayout.visibility == GONE) return

        binding.bgLayout.run {
            alpha = 1f
            animate().alpha(0f).setDuration(500).setListener(object : AnimatorListenerAdapter() {
                // The flags clear only here, so a show call made during the fade-out is still
                // rejected because isShowing is true.
                override fun onAnimationEnd(animation: Animator) {
                    isShowing = false
                    isCompact = false
                    visibility = GONE
                }
            })
        }
    }
}
