/*
 * Shows the current speed as a bubble on the driving screen, reading view mode, dark mode and
 * status-bar state from the shared NaviStateHolder. Setting either dashBoardSpeed or gpsMatched
 * re-runs updateSpeedText. That method first rechecks visibility and then, only when a matched GPS
 * fix exists, rewrites the text and colours. Once any dashboard speed has been assigned, the
 * global dashBoardSpeedSet flag makes the dashboard value win over the GPS speed. The view stays
 * hidden until the first non-null gpsMatched arrives.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.ui.databinding.SpeedViewBinding
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.SpeedAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.setPaddingRes
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.ui.view.KNNaviViewState

internal class KNComponentSpeedView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : KNComponentView(context, attributeSet, defStyle) {
    internal val binding: SpeedViewBinding = SpeedViewBinding.inflate(LayoutInflater.from(context), this, true)

    var dashBoardSpeed: Int = 0
        set(value) {
            // The flag is raised on every assignment, even an unchanged one, so assigning 0 still
            // switches the display source to the dashboard value.
            NaviStateHolder.dashBoardSpeedSet = true
            if(field != value) {
                field = value
                this.updateSpeedText()
            }
        }

    internal var gpsMatched: KNGPSData? = null
        set(value) {
            if(field != value) {
                field = value
                this.updateSpeedText()
            }
        }

    private fun updateSpeedText() {
        checkVisibility()
        this.gpsMatched?.let { gps ->
            binding.speedMeter.apply {
                // Negative speeds are clamped, so -3 is shown as 0.
                text = if(NaviStateHolder.dashBoardSpeedSet == true) Math.max(dashBoardSpeed, 0).toString() else Math.max(gps.speed, 0).toString()
                setStrokeColor(if(NaviStateHolder.isDarkMode) R.color.black else R.color.white)
                // An invalid fix still shows its speed, but in gray instead of plain black or
                // white.
                if(gps.valid) {
                    setTextColor(ContextCompat.getColor(context, if(NaviStateHolder.isDarkMode) R.color.white else R.color.black))
                }
                else {
                    setTextColor(ContextCompat.getColor(context, if(NaviStateHolder.isDarkMode) R.color.gray_400 else R.color.gray_600))
                }
            }
        }
    }

    override fun setComponentValue() {

    }

    override fun checkVisibility() {
        when(NaviStateHolder.naviViewState) {
            // Only these three driving modes can show the view, and only after a GPS fix has been
            // set.
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode, KNNaviViewState.SafetyNormal -> this.visibility = if(this.gpsMatched != null) View.VISIBLE else View.GONE
            else -> this.visibility = View.GONE
        }
    }

    override fun initialize() {
        this.checkVisibility()
        ViewCompat.setAccessibilityDelegate(binding.root, SpeedAccessibilityDelegate(this))
    }

    override fun layoutSubViews() {
        this.setStatusBarHeight()
        this.checkVisibility()
    }

    override fun onDensityChanged() {
        binding.speedMeter.apply {
            setSizeDimens(R.dimen.size_86)
            setMinHeight(this@KNComponentSpeedView.resources.getDimensionPixelSize(R.dimen.size_48))
            setPaddingRes(R.dimen.size_40)
        }
    }

    override fun setDarkMode() {
        this.updateSpeedText()
    }

    override fun setStatusBarHeight() {
        // With the status bar hidden the top padding is dropped, except in SafetyNormal, which
        // always keeps room for the status bar.
        if(NaviStateHolder.statusBarHidden && NaviStateHolder.naviViewState != KNNaviViewState.SafetyNormal) {
            this.getChildAt(0).setPadding(0, 0, 0, 0)
        }
        else {
            this.getChildAt(0).setPadding(0, NaviStateHolder.statusBarHeight, 0, 0)
        }
    }

    override fun setViewState() {
        this.setStatusBarHeight()
        this.checkVisibility()
    }
}
