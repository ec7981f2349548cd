/*
 * Shows a single emergency button whose background follows the navigation dark-mode flag and whose
 * taps are passed on to the delegate. initialize wires the click listener and applies the first
 * background, onDensityChanged reapplies size and padding from dimension resources, and the other
 * lifecycle overrides do nothing.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.EmergencyViewBinding
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.setPaddingRes
import com.brisavik.knsdk.popupinfo.setSizeDimens

class KNComponentEmergencyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : KNComponentView(context, attrs, defStyleAttr) {

    /**
     * Receives emergencyButtonViewClick on each tap; while it is null, taps have no effect.
     */
    var delegate: KNComponentEmergencyViewDelegate? = null
    /**
     * Inflated and attached to this view during construction, so the button already exists when
     * initialize runs.
     */
    private val binding = EmergencyViewBinding.inflate(LayoutInflater.from(context), this, true)

    override fun layoutSubViews() {

    }

    private fun onEmergencyButtonClicked(view: View) {
        delegate?.emergencyButtonViewClick()
    }

    override fun checkVisibility() {

    }

    override fun initialize() {
        setDarkMode()
        binding.emergencyBtn.setOnClickListener {
            onEmergencyButtonClicked(it)
        }
    }

    override fun onDensityChanged() {
        binding.emergencyBtn.setSizeDimens(R.dimen.size_48,R.dimen.size_48)
        binding.emergencyBtn.setPaddingRes(R.dimen.size_7)

    }

    override fun setComponentValue() {
    }

    override fun setDarkMode() {
        // The dark-mode flag is read only when this is called, so a theme change appears only
        // after setDarkMode runs again.
        binding.emergencyBtn.setBackgroundResource(if(NaviStateHolder.isDarkMode) R.drawable.drawable_button_with_shadow_n else R.drawable.drawable_button_with_shadow)
    }

    override fun setStatusBarHeight() {
    }

    override fun setViewState() {
    }
}
