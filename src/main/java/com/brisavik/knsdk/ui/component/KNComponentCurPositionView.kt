/*
 * Shows a current-position button only in the touch, full-route, section and safety-touch view
 * states, and forwards debounced taps to delegate. The layout is inflated when the view is
 * constructed, initialize wires the click handler and accessibility delegate, and every view-state
 * or layout change just recomputes visibility.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.CurPositionBinding
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.ViewAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.applyMargins
import com.brisavik.knsdk.popupinfo.setPaddingRes
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.ui.view.KNNaviViewState

class KNComponentCurPositionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : KNComponentView(context, attrs, defStyleAttr) {
    /**
     * Receives curPositionViewToCurLocation on an accepted tap; with no delegate, a tap only
     * updates the debounce time.
     */
    var delegate: KNComponentCurPositionViewDelegate? = null
    /**
     * Elapsed-realtime of the last tap, whether accepted or ignored.
     */
    private var lastClickTime: Long = 0L
    /**
     * Inflated with this view as parent, so the layout is already in place at construction, before
     * initialize runs.
     */
    private val binding: CurPositionBinding = CurPositionBinding.inflate(LayoutInflater.from(context), this)

    override fun checkVisibility() {
        visibility = when(NaviStateHolder.naviViewState){
            KNNaviViewState.DriveTouch, KNNaviViewState.DriveFullRoute, KNNaviViewState.DriveSection, KNNaviViewState.SafetyTouch -> View.VISIBLE
            else -> View.GONE
        }
    }

    override fun initialize() {
        binding.btnLayout.setOnClickListener {
            // ignore repeated taps within 800 ms
            if (SystemClock.elapsedRealtime() - lastClickTime > 800L) {
                delegate?.curPositionViewToCurLocation()
            }
            // Updated on every tap, even an ignored one, so taps closer than 800 ms keep being
            // ignored. Example: after an accepted tap at 0, taps at 500 and 1000 ms both fail,
            // since each comes only 500 ms after the one before.
            lastClickTime = SystemClock.elapsedRealtime()
        }

        checkVisibility()

        ViewCompat.setAccessibilityDelegate(binding.root, ViewAccessibilityDelegate())
    }

    override fun layoutSubViews() {
        checkVisibility()
    }

    /**
     * Sets a size_2 margin on all sides of the button layout when its params support margins. It
     * then sizes the first child to size_24 square and, if the second child is a TextView,
     * reapplies its start margin and padding.
     */
    override fun onDensityChanged() {
        binding.btnLayout.run {
            val commonMargin = resources.getDimensionPixelSize(R.dimen.size_2)
            val layoutParams = layoutParams
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.setMargins(commonMargin, commonMargin, commonMargin, commonMargin)
                setLayoutParams(layoutParams)
            }

            getChildAt(0)?.run {
                setSizeDimens(R.dimen.size_24, R.dimen.size_24)
            }

            (getChildAt(1) as? TextView)?.run {
                applyMargins(start = R.dimen.size_7)
                setPaddingRes(R.dimen.size_17)
            }
        }
    }

    override fun setComponentValue() {
        // pass
    }

    override fun setViewState() {
        checkVisibility()
    }

    override fun setDarkMode() {
        // pass
    }

    override fun setStatusBarHeight() {
        // pass
    }
}
