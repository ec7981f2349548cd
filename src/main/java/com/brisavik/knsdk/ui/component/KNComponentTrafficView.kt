/*
 * Shows a traffic toggle button and a traffic-mode image, and keeps them in step with the shared
 * navigation state held by NaviStateHolder. A click is throttled, flips the button's selected
 * state, shows or hides the image and posts the new mode to NaviStateHolder.trafficMode.
 * View-state changes either keep or reset that mode, then recompute the top padding and
 * visibility. The host is expected to call initialize before relying on clicks, since that is
 * where the listener is attached.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import com.brisavik.knsdk.R
import com.brisavik.knsdk.databinding.ViewTrafficBinding
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.TrafficAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.applyMargins
import com.brisavik.knsdk.popupinfo.setPaddingRes
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.ui.view.KNNaviViewState

/**
 * 교통 버튼과 교통모드 이미지를 보여주기 위한 컴포넌트 View 클래스
 */
@Suppress("LeakingThis")
internal class KNComponentTrafficView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
): KNComponentView(context, attrs, defStyle) {

    private val binding = ViewTrafficBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Time of the last accepted click, from SystemClock.elapsedRealtime; it starts at 0, so the
     * first click passes unless it comes within 800 ms of boot.
     */
    private var lastClickTime = 0L

    /**
     * Accepts a click only if more than 800 ms have passed since the last accepted one, e.g.
     * clicks at 10,000, 10,500 and 10,900 ms: the second gives 500 and is dropped, the third gives
     * 900 and toggles. Dropped clicks do not reset the timer.
     */
    private fun onTrafficButtonClick(view: View) {
        val timeDiff = SystemClock.elapsedRealtime() - lastClickTime
        if (timeDiff > 800) {
            updateTrafficMode(!view.isSelected)
            lastClickTime = SystemClock.elapsedRealtime()
        }
    }

    private fun updateTrafficMode(enabled: Boolean) {
        // postValue hands the value to observers later on the main thread, while the image and
        // button below change at once.
        NaviStateHolder.trafficMode.postValue(enabled)
        binding.trafficModeImg.visibility = if (enabled) View.VISIBLE else View.GONE
        binding.trafficBtn.isSelected = enabled
    }

    override fun setViewState() {
        // Every state that can show this view is in the keep list, so the mode survives moving
        // between them; any other state turns it off.
        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.SafetyNormal,
            KNNaviViewState.SafetyTouch,
            KNNaviViewState.DriveTouch,
            KNNaviViewState.DriveFullRoute,
            KNNaviViewState.DriveSection -> {
                // keep the current traffic mode
            }
            else -> {
                updateTrafficMode(false)
            }
        }
        setStatusBarHeight()
        checkVisibility()
    }

    override fun setComponentValue() {
        // nothing to do
    }

    override fun checkVisibility() {
        // Hidden in SafetyTouch and DriveTouch although the mode is kept there, so it comes back
        // on returning to a visible state.
        this.visibility = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.SafetyNormal, KNNaviViewState.DriveFullRoute, KNNaviViewState.DriveSection->View.VISIBLE
            else -> View.GONE
        }
    }

    override fun initialize() {
        binding.trafficBtn.setOnClickListener(::onTrafficButtonClick)
        checkVisibility()
        setDarkMode()
        ViewCompat.setAccessibilityDelegate(binding.trafficBtnLayout, TrafficAccessibilityDelegate())
    }

    override fun layoutSubViews() {
        setStatusBarHeight()
        checkVisibility()
    }

    /**
     * Dimension resources map to different pixel counts per density, so sizes, margins and padding
     * are resolved again here.
     */
    override fun onDensityChanged() {
        binding.trafficBtnLayout.setSizeDimens(R.dimen.size_48, R.dimen.size_48)
        binding.trafficBtnLayout.applyMargins(end = R.dimen.size_8)
        binding.trafficBtn.setSizeDimens(R.dimen.size_48, R.dimen.size_48)
        binding.trafficBtn.setPaddingRes(R.dimen.size_7)
        binding.trafficModeImg.setSizeDimens(R.dimen.size_180, R.dimen.size_40)
    }

    override fun setDarkMode() {
        binding.trafficBtn.run {
            if (NaviStateHolder.isDarkMode) {
                setBackgroundResource(R.drawable.drawable_button_with_shadow_n)
                setImageResource(R.drawable.ic_near_traffic_white)
            } else {
                setBackgroundResource(R.drawable.drawable_button_with_shadow)
                setImageResource(R.drawable.selector_traffic_ic)
            }
        }
    }

    override fun setStatusBarHeight() {
        // Child 0 is the root inflated by the binding; its top padding pushes the content below
        // the status bar, and its other paddings are always set to 0.
        getChildAt(0).run {
            // SafetyNormal always gets the status bar height; DriveFullRoute and DriveSection get
            // it only in portrait, and every other state gets 0.
            val topPadding = when {
                NaviStateHolder.naviViewState == KNNaviViewState.SafetyNormal -> NaviStateHolder.statusBarHeight
                NaviStateHolder.naviViewState == KNNaviViewState.DriveFullRoute && !NaviStateHolder.isLandscape -> NaviStateHolder.statusBarHeight
                NaviStateHolder.naviViewState == KNNaviViewState.DriveSection && !NaviStateHolder.isLandscape -> NaviStateHolder.statusBarHeight
                else -> 0
            }
            setPadding(0, topPadding, 0, 0)
        }
    }
}
