/*
 * Shows zoom-in and zoom-out buttons that forward clicks to a delegate, visible only in the touch
 * states. layoutSubViews reapplies a constraint layout chosen by orientation and then restyles the
 * buttons, and setViewState routes through it, so a state change refreshes visibility, constraints
 * and backgrounds together. Constraint sets are cached in a map shared by all instances, which
 * onDensityChanged empties.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import com.brisavik.knsdk.R
import com.brisavik.knsdk.databinding.ViewZoomBinding
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.ZoomInAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.ZoomOutAccessibilityDelegate
import com.brisavik.knsdk.ui.view.KNNaviViewState

/**
 * 확대 축소 버튼 컴포넌트 View 클래스
 */
@Suppress("LeakingThis")
internal class KNComponentZoomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
): KNComponentView(context, attrs, defStyle) {

    companion object {
        /**
         * Keyed by layout id and orientation, so portrait and landscape each clone the layout once
         * per process until the cache is cleared.
         */
        val zoomLayoutCache: MutableMap<Pair<Int, Boolean>, ConstraintSet> = mutableMapOf()
    }

    var delegate: KNComponentZoomViewDelegate? = null

    private val binding = ViewZoomBinding.inflate(LayoutInflater.from(context), this, true)

    private fun onZoomInClick(view: View) {
        delegate?.zoomViewWillZoomIn()
    }

    private fun onZoomOutClick(view: View) {
        delegate?.zoomViewWillZoomOut()
    }

    override fun setComponentValue() {
        // nothing to do.
    }

    override fun setStatusBarHeight() {
        // nothing to do.
    }

    override fun setViewState() {
        layoutSubViews()
    }

    override fun checkVisibility() {
        this.visibility = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveTouch, KNNaviViewState.SafetyTouch->View.VISIBLE
            else -> View.GONE
        }
    }

    override fun initialize() {
        binding.zoomInBtn.setOnClickListener(::onZoomInClick)
        binding.zoomOutBtn.setOnClickListener(::onZoomOutClick)
        checkVisibility()
        // initialize does not set the backgrounds; they are applied on the first layoutSubViews
        // call.
        ViewCompat.setAccessibilityDelegate(binding.zoomInLayout, ZoomInAccessibilityDelegate())
        ViewCompat.setAccessibilityDelegate(binding.zoomOutLayout, ZoomOutAccessibilityDelegate())
    }

    override fun layoutSubViews() {
        checkVisibility()

        // The clone reads the layout under the current configuration, which is why orientation is
        // part of the key; applyTo needs the binding's root, child 0, to be a ConstraintLayout.
        zoomLayoutCache.getOrPut(
            key = Pair(R.layout.view_zoom, NaviStateHolder.isLandscape)
        ) {
            ConstraintSet().apply {
                clone(context, R.layout.view_zoom)
            }
        }.applyTo(getChildAt(0) as ConstraintLayout)

        // Background choice depends on orientation, so it is redone after each relayout.
        setDarkMode()
    }

    override fun onDensityChanged() {
        // Cached sets hold sizes resolved at the old density, so they are dropped and rebuilt on
        // the next layoutSubViews.
        zoomLayoutCache.clear()
    }

    override fun setDarkMode() {
        // Landscape stacks the buttons with top and bottom backgrounds, portrait puts them side by
        // side with left and right ones; e.g. landscape and dark gives selector_button_top_n for
        // zoom-in and selector_button_bottom_n for zoom-out.
        val verticalBtnBg = if (NaviStateHolder.isDarkMode) R.drawable.selector_button_top_n else R.drawable.selector_button_top
        val horizontalBtnBg = if (NaviStateHolder.isDarkMode) R.drawable.selector_button_left_n else R.drawable.selector_button_left
        binding.zoomInBtn.run {
            setBackgroundResource(
                if (NaviStateHolder.isLandscape) verticalBtnBg
                else horizontalBtnBg
            )
            val resourceId = if (NaviStateHolder.isDarkMode) R.drawable.ic_drive_zoomin_n else R.drawable.ic_drive_zoomin
            setImageResource(resourceId)
        }
        val verticalBtnBgBottom = if (NaviStateHolder.isDarkMode) R.drawable.selector_button_bottom_n else R.drawable.selector_button_bottom
        val horizontalBtnBgBottom = if (NaviStateHolder.isDarkMode) R.drawable.selector_button_right_n else R.drawable.selector_button_right
        binding.zoomOutBtn.run {
            setBackgroundResource(
                if (NaviStateHolder.isLandscape) verticalBtnBgBottom
                else horizontalBtnBgBottom
            )
            val resourceId = if (NaviStateHolder.isDarkMode) R.drawable.ic_drive_zoomout_n else R.drawable.ic_drive_zoomout
            setImageResource(resourceId)
        }
    }
}
