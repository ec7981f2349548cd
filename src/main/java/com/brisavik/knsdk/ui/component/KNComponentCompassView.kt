/*
 * Shows a compass icon that turns against the live heading and appears only in the drive or safety
 * touch states. initialize subscribes the rotation listener to the shared heading holder and
 * onDetachedFromWindow removes it. setViewState and layoutSubViews both reapply status-bar padding
 * and then visibility from the shared navigation state.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.KNCompassViewBinding
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.navistate.ValueObserver
import com.brisavik.knsdk.popupinfo.setPaddingRes
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.ui.view.KNNaviViewState

class KNComponentCompassView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : KNComponentView(context, attrs, defStyleAttr) {
    
    private val binding: KNCompassViewBinding = KNCompassViewBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Runs on every heading change; the value must be a Number, or the cast throws.
     */
    private val rotationListener = object : ValueObserver<Float> {
        override fun onChanged(value: Float) {
            val rotation = (value as Number).toFloat()
            // Turns the icon against the heading: a heading of 90 gives 270, and 0 gives 360, the
            // same as no turn.
            val reverseRotation = 360 - rotation
            binding.compassIc.rotation = reverseRotation
        }
    }

    internal val compassLayoutId: Int
        get() = binding.compassLayout.id

    override fun initialize() {
        /// 나침판 방위 설정.
        /// heading 값이 변경될 때마다 옵저빙 처리
        NaviStateHolder.compassHeading.addObserver(rotationListener)
        // Applies the visibility rule at once instead of waiting for the next state update.
        checkVisibility()
    }

    override fun setComponentValue() {
    }

    override fun setViewState() {
        setStatusBarHeight()
        checkVisibility()
    }

    override fun layoutSubViews() {
        setStatusBarHeight()
        checkVisibility()
    }

    override fun onDensityChanged() {
        binding.compassIc.setSizeDimens(R.dimen.size_40, R.dimen.size_40)
        binding.compassIc.setPaddingRes(R.dimen.size_8)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Pairs with the addObserver in initialize so the shared holder stops calling into a
        // detached view.
        NaviStateHolder.compassHeading.removeObserver(rotationListener)
    }

    override fun setDarkMode() {
        binding.compassIc.setBackgroundResource(
            if (NaviStateHolder.isDarkMode)
                R.drawable.bg_compass_n
            else
                R.drawable.bg_compass
        )
    }

    /**
     * Touch states show both the inner layout and this view and raise it above its siblings; every
     * other state hides both.
     */
    override fun checkVisibility() {
        val viewOption = NaviStateHolder.naviViewState

        val value =
            when (viewOption) {
                KNNaviViewState.DriveTouch,
                KNNaviViewState.SafetyTouch -> {
                    bringToFront()
                    invalidate()
                    binding.compassLayout.visibility = View.VISIBLE
                    View.VISIBLE
                }

                else -> {
                    binding.compassLayout.visibility = View.GONE
                    View.GONE
                }
            }
        this.visibility = value
    }

    /**
     * With a status bar and outside the safety states the first child gets no top padding;
     * otherwise it is pushed down by the stored status-bar height.
     */
    override fun setStatusBarHeight() {
        if (NaviStateHolder.hasStatusBar &&
            NaviStateHolder.naviViewState != KNNaviViewState.SafetyNormal
                    && NaviStateHolder.naviViewState != KNNaviViewState.SafetyTouch) {
            getChildAt(0).setPadding(0, 0, 0, 0)
        } else {
            getChildAt(0).setPadding(0, NaviStateHolder.statusBarHeight, 0, 0)
        }
    }
}
