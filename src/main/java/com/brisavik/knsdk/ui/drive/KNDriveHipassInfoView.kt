/*
 * Shows the highway hi-pass gate indicator during route guidance and keeps its side margin clear
 * of neighbouring lane and gate widgets. Setting hipassInfo refreshes visibility and rebuilds the
 * gate code list that the code view draws. Visibility depends on the shared view state and is
 * published back to NaviStateHolder.hipassVisible. The lane, gate and flag state observers are
 * registered in initialize and removed on detach, and each change re-runs the margin layout.
 */
package com.brisavik.knsdk.ui.drive

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.DriveHipassInfoBinding
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNHipassInfo
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.navistate.ValueObserver
import com.brisavik.knsdk.ui.component.KNComponentView
import com.brisavik.knsdk.ui.view.KNNaviViewState

class KNDriveHipassInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : KNComponentView(context, attrs, defStyle) {

    private val binding = DriveHipassInfoBinding.inflate(LayoutInflater.from(context), this)
    /**
     * Assigning an equal value does nothing; a null value hides the view and leaves the previous
     * codes in the code view.
     */
    var hipassInfo: KNHipassInfo? = null
        set(value) {
            if (field != value) {
                field = value
                checkVisibility()
                field?.gateInfo?.apply {
                    val codeView = binding.code
                    codeView.codes.clear()
                    codeView.currentIndex = 0
                    val codes = codeView.codes
                    // Lane positions are 1-based; consecutive zero entries collapse into a single 0
                    val list = synchronized(this) {
                        val result = ArrayList<Int>()
                        var previous: Number? = null
                        var position = 0
                        for (number in this) {
                            position++
                            if (number != 0 || number == 0 && number != previous) {
                                result.add(if (number == 0) 0 else position)
                            }
                            previous = number
                        }
                        result
                    }
                    codes.addAll(list)
                    codeView.refresh()
                    codeView.postInvalidate()
                }
            }
        }

    override fun setViewState() {
        layoutSubViews()
    }

    override fun setDarkMode() {
        // do nothing
    }

    override fun setComponentValue() {
        // do nothing
    }

    override fun setStatusBarHeight() {
        // do nothing
    }

    /**
     * The view is visible only in normal or highway driving mode and only while hipassInfo is set.
     */
    override fun checkVisibility() {
        visibility = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode -> {
                if (hipassInfo != null) VISIBLE else GONE
            }
            else -> GONE
        }
        // Other components read this flag, so it is rewritten on every check, even when visibility
        // has not changed.
        NaviStateHolder.hipassVisible.value = visibility == VISIBLE
    }

    override fun initialize() {
        NaviStateHolder.laneState.addObserver(laneObserver)
        NaviStateHolder.gateState.addObserver(gateObserver)
        NaviStateHolder.flagState.addObserver(flagObserver)
        checkVisibility()
    }

    override fun layoutSubViews() {
        checkVisibility()
        (layoutParams as? ConstraintLayout.LayoutParams)?.apply {
            // Margins apply only in normal driving without ignoreSideMargin. An active gate
            // display takes precedence over lane display and chooses size_138 or size_224 by the
            // flag state; otherwise lanes give size_160, and no active display gives 0.
            marginEnd =
                if (NaviStateHolder.naviViewState == KNNaviViewState.DriveNormal && !NaviStateHolder.ignoreSideMargin) {
                    when {
                        NaviStateHolder.gateState.value -> {
                            resources.getDimension(if (NaviStateHolder.flagState.value) R.dimen.size_138 else R.dimen.size_224).toInt()
                        }
                        NaviStateHolder.laneState.value -> {
                            resources.getDimension(R.dimen.size_160).toInt()
                        }
                        else -> 0
                    }
                } else {
                    0
                }
            // Reassigning the same params object makes the view pick up the changed margin in its
            // next layout pass.
            layoutParams = this
        }
    }

    /**
     * The three observers share one action, because any change in lane, gate or flag state can
     * change the margin.
     */
    private val laneObserver = object : ValueObserver<Boolean> {
        override fun onChanged(value: Boolean) {
            layoutSubViews()
        }
    }

    private val gateObserver = object : ValueObserver<Boolean> {
        override fun onChanged(value: Boolean) {
            layoutSubViews()
        }
    }

    private val flagObserver = object : ValueObserver<Boolean> {
        override fun onChanged(value: Boolean) {
            layoutSubViews()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removing the observers on detach keeps NaviStateHolder from holding this view and
        // calling it after it leaves the window.
        NaviStateHolder.laneState.removeObserver(laneObserver)
        NaviStateHolder.gateState.removeObserver(gateObserver)
        NaviStateHolder.flagState.removeObserver(flagObserver)
    }
}
