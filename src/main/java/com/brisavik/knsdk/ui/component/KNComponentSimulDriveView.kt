/*
 * A control panel for simulated driving with previous, next, speed and play/pause buttons and a
 * seek bar. Each control turns into a call on the delegate. The panel shows only in the DriveTouch
 * view state and only while NaviStateHolder.touchModeVisible is true, with the check posted to the
 * main looper. It is also the seek bar's delegate, forwarding touch state and turning progress
 * into an inverted fraction.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.brisavik.knsdk.R
import com.brisavik.knsdk.databinding.SimulDriveViewBinding
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.naviview.NaviViewListener
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.popupinfo.setTextSizeRes
import com.brisavik.knsdk.ui.view.KNNaviViewState

/**
 * 시뮬레이션 셀렉션뷰
 **/
class KNComponentSimulDriveView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : KNComponentView(context, attributeSet, defStyle), NaviViewListener {
    private val binding = SimulDriveViewBinding.inflate(LayoutInflater.from(context), this)
    /**
     * It starts as START to match the pause icon set in initialize; the status and the icon must
     * change together.
     */
    private var simulStatus: KNSimulStatus = KNSimulStatus.KN_SIMUL_START

    private var location: KNLocation? = null
    private var touching = false

    internal var delegate: KNComponentSimulDriveViewDelegate? = null


    override fun initialize() {
        // Registering this view as the seeker's delegate routes duringTouch and onInfoChanged
        // callbacks here.
        binding.simulMenuSeeker.delegate = this

        binding.simulMenuNext.setKNTextViewTypeFace(5)
        binding.simulMenuNext.setOnClickListener {
            onNextClicked(it)
        }

        binding.simulMenuPrev.setKNTextViewTypeFace(5)
        binding.simulMenuPrev.setOnClickListener {
            onPrevClicked(it)
        }

        // The label text doubles as the speed state that onSpeedClicked reads, so its wording must
        // match the cases there.
        binding.simulMenuSpeed.text = "1X"
        binding.simulMenuSpeed.setKNTextViewTypeFace(5)
        binding.simulMenuSpeed.setOnClickListener {
            onSpeedClicked(it)
        }

        binding.simulMenuPlayIcon.setImageResource(R.drawable.ic_simul_drive_pause)
        binding.simulMenuPlay.setOnClickListener {
            onPlayPauseClicked(it)
        }

        checkVisibility()
    }

    override fun onDensityChanged() {
        binding.simulMenuMainLayer.setSizeDimens(R.dimen.size_105, R.dimen.size_211)

        binding.simulMenuNext.setTextSizeRes(R.dimen.size_16)
        binding.simulMenuPrev.setTextSizeRes(R.dimen.size_16)
        binding.simulMenuSpeed.setTextSizeRes(R.dimen.size_16)
    }

    override fun setComponentValue() {
    }

    override fun layoutSubViews() {
        val defaultTopMargin = context.resources.getDimension(R.dimen.size_12).toInt()
        // Landscape adds no status-bar offset. In portrait the top margin is size_12 plus the
        // status bar height, e.g. 36 px + 72 px = 108 px.
        val topMarginWithStatusBar =
            if (NaviStateHolder.isLandscape) 0 else NaviStateHolder.statusBarHeight

        (binding.simulMenuMainLayer.layoutParams as ConstraintLayout.LayoutParams).apply {
            topMargin = defaultTopMargin + topMarginWithStatusBar
        }.run {
            binding.simulMenuMainLayer.layoutParams = this
        }

        checkVisibility()
    }

    override fun setViewState() {
        layoutSubViews()
    }

    override fun setStatusBarHeight() {
    }

    override fun setDarkMode() {
    }

    override fun checkVisibility() {
        Handler(Looper.getMainLooper()).post {
            updateVisibility()
        }
    }

    private fun updateVisibility() {
        // When touchModeVisible is false, the panel is hidden and the method returns without
        // checking the view state.
        if (!NaviStateHolder.touchModeVisible) {
            visibility = View.GONE
            return
        }

        val visible = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveTouch -> true
            else -> false
        }

        visibility = if (visible) View.VISIBLE else View.GONE

    }

    private fun onPlayPauseClicked(view: View) {
        // The icon shows the action of the next tap: pausing shows play, resuming shows pause. The
        // delegate then receives the new status.
        if (simulStatus == KNSimulStatus.KN_SIMUL_START) {
            simulStatus = KNSimulStatus.KN_SIMUL_PAUSE
            binding.simulMenuPlayIcon.setImageResource(R.drawable.ic_simul_drive_play)
        } else {
            simulStatus = KNSimulStatus.KN_SIMUL_START
            binding.simulMenuPlayIcon.setImageResource(R.drawable.ic_simul_drive_pause)
        }

        delegate?.simulDriveState(simulStatus)
    }

    private fun onPrevClicked(view: View) {
        delegate?.simulDrivePrev(location)
    }

    private fun onNextClicked(view: View) {
        delegate?.simulDriveNext(location)
    }

    private fun onSpeedClicked(view: View) {
        val speed: Int
        // The label cycles 1X → 2X → 4X → 1X, and the speed sent matches the new label: 120 for
        // 2X, 240 for 4X and 60 for 1X. Any other text falls to else and resets to 1X and 60.
        val newText: String = when(binding.simulMenuSpeed.text) {
            "1X" -> {
                speed = 120
                "2X"
            }
            "2X" -> {
                speed = 240
                "4X"
            }
            else -> {
                speed = 60
                "1X"
            }
        }

        binding.simulMenuSpeed.text = newText

        delegate?.simulDriveSpeed(speed)
    }

    override fun duringTouch(touching: Boolean) {
        this.touching = touching
        // The touch state from the seek bar is forwarded unchanged.
        delegate?.duringTouch(touching)
    }

    override fun onInfoChanged(progress: Int) {
        // Progress is treated as a percentage and inverted: 30 becomes 0.3, so the delegate gets
        // 0.7. Progress 0 gives 1.0 and 100 gives 0.0.
        val percent = progress * 0.01F
        val value = 1 - percent
        delegate?.simulSelectSeeker(value)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The seeker is reset to 0 every time the view is attached to a window.
        binding.simulMenuSeeker.setProgress(0)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }
}
