/*
 * A bottom panel that offers to end simulated driving. setShow records the shown flag, restarts
 * the auto-hide timer inherited from KNHideTimerView and posts checkVisibility to the main looper.
 * animateVisibility then plays a show or hide animation, chosen from that flag and
 * NaviStateHolder.naviViewState, and sizes the panel with updateLayoutParams before showing it.
 * Only the end button calls the delegate; the cancel and close buttons just hide the panel, and
 * the timer's hideAction does the same.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brisavik.knsdk.R
import com.brisavik.knsdk.databinding.SimulDriveCloseViewBinding
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.SimulDriveCloseHideListener
import com.brisavik.knsdk.popupinfo.SimulDriveCloseShowListener
import com.brisavik.knsdk.popupinfo.applyMargins
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.popupinfo.setTextSizeRes
import com.brisavik.knsdk.ui.view.KNHideTimerView
import com.brisavik.knsdk.ui.view.KNNaviViewState
import java.util.Timer
import java.util.TimerTask

class KNComponentSimulDriveCloseView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : KNComponentView(context, attributeSet, defStyle), KNHideTimerView {

    internal var delegate: KNComponentSimulDriveCloseViewDelegate? = null


    internal val binding = SimulDriveCloseViewBinding.inflate(LayoutInflater.from(context), this)
    private var shown: Boolean = false
    /**
     * The value is 10_000 even though the name says seconds; the KNHideTimerView timer logic reads
     * it.
     */
    override val hideDelaySeconds: Long = 10_000L
    /**
     * The interface's default timer methods need somewhere to keep timer and timerTask, so these
     * overrides hold that state for this view.
     */
    override var timer: Timer? = null
    override var timerTask: TimerTask? = null

    /**
     * 시뮬레이션 종료 뷰 애니메이션
     */
    private fun animateVisibility() {
        // The panel can appear only in DriveNormal and DriveHighwayMode. Every other view state
        // plays the hide animation, even when shown is true.
        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode -> {

                if (shown) {
                    // Layout is refreshed before the show animation starts, so the panel enters at
                    // the size for the current orientation.
                    updateLayoutParams()
                    AnimationUtils.loadAnimation(context, R.anim.kn_bottom_menu_show).apply {
                        binding.menuLayout.startAnimation(this)
                        setAnimationListener(SimulDriveCloseShowListener(this@KNComponentSimulDriveCloseView))
                    }
                    // The show branch sets VISIBLE itself. The hide branches never change
                    // visibility here; that is left to the attached SimulDriveCloseHideListener.
                    visibility = View.VISIBLE
                } else {
                    AnimationUtils.loadAnimation(context, R.anim.kn_bottom_menu_hide).apply {
                        binding.menuLayout.startAnimation(this)
                        setAnimationListener(SimulDriveCloseHideListener(this@KNComponentSimulDriveCloseView))
                    }
                }
            }
            else -> {
                AnimationUtils.loadAnimation(context, R.anim.kn_bottom_menu_hide).apply {
                    binding.menuLayout.startAnimation(this)
                    setAnimationListener(SimulDriveCloseHideListener(this@KNComponentSimulDriveCloseView))
                }
            }
        }
    }

    // 표시 상태를 바꾸고 자동 숨김 타이머를 다시 시작한다
    fun setShow(value: Boolean) {
        // Calls that repeat the current state return early, so a repeated setShow(true) neither
        // restarts the timer nor replays the animation.
        if (shown == value) {
            return
        }

        shown = value

        // The timer is always stopped first. Switching to false cancels a pending hide, and
        // switching to true gets a fresh full delay.
        stopHideTimer()
        if (shown) {
            startHideTimer()
        }

        checkVisibility()
    }

    /**
     * Runs when the hide timer fires. Routing it through setShow keeps the flag, the timer and the
     * animation consistent.
     */
    override fun hideAction() {
        setShow(false)
    }

    override fun startHideTimer() {
        // The qualified super call selects the KNHideTimerView default body.
        super<KNHideTimerView>.startHideTimer()
    }

    override fun stopHideTimer() {
        super<KNHideTimerView>.stopHideTimer()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stopping on detach keeps a pending timer from calling hideAction on a view that is no
        // longer in a window.
        stopHideTimer()
    }

    override fun initialize() {
        binding.viewSimulTxt.setKNTextViewTypeFace(5)

        // onTouch always returns true, so the panel consumes every touch and none reach the views
        // beneath it.
        binding.menuLayout.setOnTouchListener { v, event ->
            onTouch(v, event)
        }

        binding.viewSimulGuideEndCancel.setOnClickListener {
            onDismissClicked(it)
        }

        binding.viewSimulGuideEnd.setOnClickListener {
            onCloseClicked(it)
        }

        // Visibility is only posted here, so the first animation runs after initialize has
        // returned.
        checkVisibility()

        binding.viewSimulClose.setOnClickListener {
            onHideClicked(it)
        }

        setDarkMode()
    }

    override fun onDensityChanged() {
        binding.viewSimulTxt.setSizeDimens(height = R.dimen.size_24)
        binding.viewSimulTxt.applyMargins(left = R.dimen.size_30)
        binding.viewSimulTxt.setTextSizeRes(R.dimen.size_19)
        binding.viewSimulGuideEndCancel.setSizeDimens(height = R.dimen.size_48)
        binding.viewSimulGuideEndCancel.applyMargins(end = R.dimen.size_4)
        binding.viewSimulGuideEndCancel.setTextSizeRes(R.dimen.size_16)
        binding.viewSimulGuideEnd.setSizeDimens(height = R.dimen.size_48)
        binding.viewSimulGuideEnd.applyMargins(start = R.dimen.size_4)
        binding.viewSimulGuideEnd.setTextSizeRes(R.dimen.size_16)
    }

    override fun setComponentValue() {
    }

    override fun layoutSubViews() {
        checkVisibility()
        // Because checkVisibility is posted, this check sees the visibility from before the posted
        // update. A hidden panel is sized again later, when animateVisibility shows it.
        if(visibility == View.VISIBLE) {
            updateLayoutParams()
        }
    }

    override fun setViewState() {
        layoutSubViews()
    }

    override fun setStatusBarHeight() {
    }

    /**
     * Only the panel background, the text and the cancel button are themed; the end and close
     * buttons keep their layout styling.
     */
    override fun setDarkMode() {
        NaviStateHolder.run {
            if (isDarkMode) {
                binding.menuLayout.setBackgroundResource(R.drawable.kn_menu_layout_round_rect_dark)
                binding.viewSimulTxt.setTextColor(ContextCompat.getColor(context, R.color.white))
                binding.viewSimulGuideEndCancel.setBackgroundResource(R.drawable.kn_menu_button_end_round_rect_cancel_dark)
                binding.viewSimulGuideEndCancel.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
            } else {
                binding.menuLayout.setBackgroundResource(R.drawable.kn_menu_layout_round_rect)
                binding.viewSimulTxt.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.blue_gray_900
                    )
                )
                binding.viewSimulGuideEndCancel.setBackgroundResource(R.drawable.kn_menu_button_end_round_rect_cancel)
                binding.viewSimulGuideEndCancel.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.blue_gray_900
                    )
                )
            }
        }
    }

    private fun onTouch(view: View, event: MotionEvent): Boolean {
        return true
    }

    private fun onHideClicked(view: View) {
        // setShow(false) already stops the timer and posts a hide animation. The animation started
        // below runs at once, before the posted one.
        setShow(false)

        stopHideTimer()
        AnimationUtils.loadAnimation(context, R.anim.kn_bottom_menu_hide).apply {
            binding.menuLayout.startAnimation(this)
            setAnimationListener(SimulDriveCloseHideListener(this@KNComponentSimulDriveCloseView))
        }

    }

    private fun onDismissClicked(view: View) {
        setShow(false)
    }

    private fun onCloseClicked(view: View) {
        setShow(false)

        // The delegate is told only after the panel starts hiding. With no delegate, the panel
        // simply hides.
        delegate?.simulDriveClose()
    }

    /**
     * Height is always size_154, and the panel is anchored to the parent's end and bottom. In
     * landscape it spans the full width with its start tied to the parent. In portrait it is
     * size_360 wide with start unset, so it hugs the end edge. getDimension returns pixels as a
     * float, which toInt truncates.
     */
    fun updateLayoutParams() {
        val param = binding.menuLayout.layoutParams as ConstraintLayout.LayoutParams
        NaviStateHolder.run {
            if (isLandscape) {
                param.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                param.height = this@KNComponentSimulDriveCloseView.context.resources.getDimension(
                    R.dimen.size_154
                ).toInt()
                param.startToStart = ConstraintLayout.LayoutParams.PARENT_ID

            } else {
                param.width = this@KNComponentSimulDriveCloseView.context.resources.getDimension(
                    R.dimen.size_360
                ).toInt()
                param.height = this@KNComponentSimulDriveCloseView.context.resources.getDimension(
                    R.dimen.size_154
                ).toInt()
                param.startToStart = ConstraintLayout.LayoutParams.UNSET
            }
        }
        param.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        param.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID

        // Assigning layoutParams back to the view requests a new layout pass, so the edited fields
        // take effect.
        binding.menuLayout.layoutParams = param
    }

    override fun checkVisibility() {
        // Posting defers the work to the main thread after the current message. shown and the view
        // state are read when the task runs, not when it is posted.
        Handler(Looper.getMainLooper()).post {
            animateVisibility()
        }
    }
}
