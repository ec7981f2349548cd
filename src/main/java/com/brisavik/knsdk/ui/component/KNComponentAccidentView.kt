/*
 * Draws one accident button whose background follows the shared dark-mode flag and whose clicks go
 * to an optional delegate. Clicks reach the delegate only after initialize has set the listener,
 * and onDensityChanged re-applies the size and padding.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.KNAccidentViewBinding
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.setPaddingRes
import com.brisavik.knsdk.popupinfo.setSizeDimens

class KNComponentAccidentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : KNComponentView(context, attrs, defStyleAttr) {
    /**
     * Receives button clicks; while null, clicks are silently dropped.
     */
    var delegate: KNComponentAccidentViewDelegate? = null

    private val binding: KNAccidentViewBinding = KNAccidentViewBinding.inflate(LayoutInflater.from(context), this, true)

    private fun handleAccidentClick(view: View) {
        delegate?.accidentButtonViewClick()
    }

    override fun initialize() {
        // Applies the background for the current mode before wiring the listener, so the button
        // starts out matching the mode.
        setDarkMode()

        binding.accidentBtn.setOnClickListener(::handleAccidentClick)
    }

    override fun onDensityChanged() {
        // Re-resolves the size_48 and size_7 dimension resources so the button's size and padding
        // follow the new density.
        binding.accidentBtn.setSizeDimens(R.dimen.size_48, R.dimen.size_48)
        binding.accidentBtn.setPaddingRes(R.dimen.size_7)
    }

    /**
     * Reads the flag only when called, so a later mode change shows only after this method runs
     * again.
     */
    override fun setDarkMode() {
        binding.accidentBtn.setBackgroundResource(
            if (NaviStateHolder.isDarkMode)
                R.drawable.drawable_button_with_shadow_n
            else
                R.drawable.drawable_button_with_shadow
        )
    }

    /**
     * These component hooks have nothing to do for this button.
     */
    override fun setComponentValue() {}
    override fun checkVisibility() {}
    override fun setViewState() {}
    override fun layoutSubViews() {}
    override fun setStatusBarHeight() {}

}
