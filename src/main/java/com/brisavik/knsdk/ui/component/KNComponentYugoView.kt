/*
 * Shows a button for the current road event and forwards clicks on it to a delegate. Assigning
 * roadEvent updates visibility and the icon, but only when the new value differs from the old one.
 * The button is visible only in DriveNormal and DriveHighwayMode while an event is set; other
 * hooks just recheck that rule or restyle the background.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import com.brisavik.knsdk.R
import com.brisavik.knsdk.databinding.ViewYugoBinding
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNRoadEvent
import com.brisavik.knsdk.livedata.setYugoIcon
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.YugoAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.setPaddingRes
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.ui.view.KNNaviViewState

/**
 * 유고(도로상황) 버튼을 보여주기 위한 컴포넌트 View 클래스
 */
@Suppress("LeakingThis")
internal class KNComponentYugoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
): KNComponentView(context, attrs, defStyle) {

    var delegate: KNComponentYugoViewDelegate? = null

    var roadEvent: KNRoadEvent? = null
        set(value) {
            // Compared with equals, so assigning an equal event does not recheck visibility or
            // reset the icon.
            if (field != value) {
                field = value
                checkVisibility()
                // Assigning null hides the view but leaves the previous icon on the button.
                field?.let {
                    binding.yugoBtn.setYugoIcon(it.code)
                }
            }
        }

    private fun onYugoButtonClick(view: View) {
        // Does nothing when either the event or the delegate is null; otherwise the delegate
        // receives the event currently held.
        roadEvent?.let { event ->
            delegate?.yugoViewClickBtn(event)
        }
    }

    override fun setComponentValue() {
        // nothing to do.
    }

    override fun setStatusBarHeight() {
        // nothing to do.
    }

    override fun setViewState() {
        checkVisibility()
    }

    override fun checkVisibility() {
        this.visibility = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode -> {
                if (roadEvent != null) View.VISIBLE else View.GONE
            }
            else -> View.GONE
        }
    }

    override fun initialize() {
        binding.yugoBtn.setOnClickListener(::onYugoButtonClick)
        checkVisibility()
        setDarkMode()
        ViewCompat.setAccessibilityDelegate(binding.root, YugoAccessibilityDelegate())
    }

    override fun layoutSubViews() {
        checkVisibility()
    }

    override fun onDensityChanged() {
        binding.yugoBtn.run {
            setSizeDimens(R.dimen.size_48, R.dimen.size_48)
            setPaddingRes(R.dimen.size_7)
        }
    }

    override fun setDarkMode() {
        // Only the background follows dark mode; the icon comes from the event code alone.
        binding.yugoBtn.run {
            setBackgroundResource(
                if (NaviStateHolder.isDarkMode) R.drawable.drawable_button_with_shadow_n
                else R.drawable.drawable_button_with_shadow
            )
        }
    }

    private val binding = ViewYugoBinding.inflate(LayoutInflater.from(context), this, true)
}
