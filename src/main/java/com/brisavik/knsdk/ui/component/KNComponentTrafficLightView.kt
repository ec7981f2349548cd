/*
 * Shows a C-ITS traffic signal as coloured lamps with a seconds countdown near the top-end corner
 * of the driving screen. Assigning cits reduces the signal's phase list to one straight and one
 * left state, picks which lamps to show and chooses the text colour and remaining time. It then
 * schedules a TrafficLightCountdownTask on one shared Timer, cancelling the previous task first.
 * Visibility depends on the view mode, the signal having phases and the current location lying
 * within 300 of the signal's location. initialize registers two NaviStateHolder observers that
 * re-run layoutSubViews, and onDetachedFromWindow unregisters them.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.TrafficLightViewBinding
import com.brisavik.knsdk.guidance.knguidance.citsguide.objects.KNCitsTrafSignalSpatState
import com.brisavik.knsdk.guidance.knguidance.citsguide.objects.KNCitsTrafSignalSpatType
import com.brisavik.knsdk.guidance.knguidance.citsguide.objects.KNCits_TrafSignal
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.navistate.ValueObserver
import com.brisavik.knsdk.popupinfo.TrafficLightCountdownTask
import com.brisavik.knsdk.popupinfo.applyMargins
import com.brisavik.knsdk.popupinfo.setPaddingRes
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.ui.view.KNNaviViewState
import java.util.Timer

internal class KNComponentTrafficLightView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : KNComponentView(context, attributeSet, defStyle) {
    internal val binding: TrafficLightViewBinding = TrafficLightViewBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * One named Timer serves the view while it is attached; each new signal cancels and replaces
     * only the task, not the timer.
     */
    private var timer: Timer = Timer("KNComponentTrafficLightViewTimer")
    /**
     * Task for the signal currently shown, kept so the next assignment can cancel it before
     * scheduling another.
     */
    private var timerTask: TrafficLightCountdownTask? = null
    /**
     * Whole seconds left on the chosen phase, derived in the cits setter from its remaining
     * milliseconds.
     */
    internal var remainSeconds: Int = 0

    /**
     * The getter only exposes the private trafSignal field. A null signal or an empty phase list
     * only updates visibility and cancels the running task, so the lamps and text keep their
     * previous state.
     */
    var cits: KNCits_TrafSignal?
        get() = this.trafSignal
        set(value) {
            this.trafSignal = value
            this.checkVisibility()
            // Cancelling before anything else keeps at most one countdown running, even when the
            // new signal has no phases.
            this.timerTask?.cancel()
            this.trafSignal?.let { trafSignal ->
                if(trafSignal.spats?.isNotEmpty() == true) {
                    var leftRemainTime = 0
                    var straightRemainTime = 0
                    // signal index: 0 red, 1 yellow, 2 green, 3 no signal
                    var leftIndex = 3
                    var straightIndex = 3
                    var time = 0

                    // Each phase overwrites the state of its direction, so when two phases share a
                    // direction the later one wins. Phases of other types and unlisted states are
                    // ignored and leave index 3.
                    trafSignal.spats?.forEach { spat ->
                        when(spat.type) {
                            KNCitsTrafSignalSpatType.KNCitsTrafSignalSpatType_Straight -> {
                                when(spat.state) {
                                    KNCitsTrafSignalSpatState.KNCitsTrafSignalSpatState_FlashingYellow, KNCitsTrafSignalSpatState.KNCitsTrafSignalSpatState_Yellow -> {
                                        straightIndex = 1
                                        straightRemainTime = spat.remainTime
                                    }
                                    KNCitsTrafSignalSpatState.KNCitsTrafSignalSpatState_FlashingGreen, KNCitsTrafSignalSpatState.KNCitsTrafSignalSpatState_Green -> {
                                        straightIndex = 2
                                        straightRemainTime = spat.remainTime
                                    }
                                    KNCitsTrafSignalSpatState.KNCitsTrafSignalSpatState_FlashingRed, KNCitsTrafSignalSpatState.KNCitsTrafSignalSpatState_Red -> {
                                        straightIndex = 0
                                        straightRemainTime = spat.remainTime
                                    }
                                    else -> { }
                                }
                            }
                            KNCitsTrafSignalSpatType.KNCitsTrafSignalSpatType_Left -> {
                                when(spat.state) {
                                    KNCitsTrafSignalSpatState.KNCitsTrafSignalSpatState_FlashingYellow, KNCitsTrafSignalSpatState.KNCitsTrafSignalSpatState_Yellow -> {
                                        leftIndex = 1
                                        leftRemainTime = spat.remainTime
                                    }
                                    KNCitsTrafSignalSpatState.KNCitsTrafSignalSpatState_FlashingGreen, KNCitsTrafSignalSpatState.KNCitsTrafSignalSpatState_Green -> {
                                        leftIndex = 2
                                        leftRemainTime = spat.remainTime
                                    }
                                    KNCitsTrafSignalSpatState.KNCitsTrafSignalSpatState_FlashingRed, KNCitsTrafSignalSpatState.KNCitsTrafSignalSpatState_Red -> {
                                        leftIndex = 0
                                        leftRemainTime = spat.remainTime
                                    }
                                    else -> { }
                                }
                            }
                            else -> { }
                        }
                    }

                    // Green is the default colour and stays in effect whenever the chosen phase is
                    // green.
                    var color = ContextCompat.getColor(context, R.color.color_0edc4b)
                    // Left index 3 means there is no left phase, so only the straight lamps are
                    // shown and the straight time is counted. Example: straight yellow with 4200
                    // ms gives the yellow lamp, yellow text and a time of 4200.
                    if(leftIndex == 3) {
                        binding.trafficLightRed.visibility = if(straightIndex == 0) View.VISIBLE else View.GONE
                        binding.trafficLightYellow.visibility = if(straightIndex == 1) View.VISIBLE else View.GONE
                        binding.trafficLightLeft.visibility = View.GONE
                        binding.trafficLightStraight.visibility = if(straightIndex == 2) View.VISIBLE else View.GONE
                        time = straightRemainTime
                        when(straightIndex) {
                            1 -> color = ContextCompat.getColor(context, R.color.color_fae100)
                            0 -> color = ContextCompat.getColor(context, R.color.color_f52830)
                        }
                    }
                    else {
                        // With no straight phase, the left phase alone drives the lamps, colour
                        // and time; a left green lights the left-arrow lamp.
                        if(straightIndex == 3) {
                            binding.trafficLightRed.visibility = if(leftIndex == 0) View.VISIBLE else View.GONE
                            binding.trafficLightYellow.visibility = if(leftIndex == 1) View.VISIBLE else View.GONE
                            binding.trafficLightLeft.visibility = if(leftIndex == 2) View.VISIBLE else View.GONE
                            binding.trafficLightStraight.visibility = View.GONE
                            time = leftRemainTime
                            when(leftIndex) {
                                1 -> color = ContextCompat.getColor(context, R.color.color_fae100)
                                0 -> color = ContextCompat.getColor(context, R.color.color_f52830)
                            }
                        }
                        else {
                            // With both directions present, the red lamp follows only the straight
                            // phase. The yellow lamp lights if either phase is yellow, and the
                            // arrow and straight lamps each follow their own green.
                            binding.trafficLightRed.visibility = if(straightIndex == 0) View.VISIBLE else View.GONE
                            binding.trafficLightYellow.visibility = if(straightIndex == 1 || leftIndex == 1) View.VISIBLE else View.GONE
                            binding.trafficLightLeft.visibility = if(leftIndex == 2) View.VISIBLE else View.GONE
                            binding.trafficLightStraight.visibility = if(straightIndex == 2) View.VISIBLE else View.GONE

                            // The countdown follows the straight phase, except when straight is
                            // red and left is yellow or green; then the left time is used.
                            // Example: straight red at 30000 ms and left green at 12000 ms give
                            // green text counting from 12.
                            if(straightIndex == 0 && leftIndex == 0) {
                                color = ContextCompat.getColor(context, R.color.color_f52830)
                                time = straightRemainTime
                            }
                            else if(straightIndex == 0 && leftIndex == 1) {
                                color = ContextCompat.getColor(context, R.color.color_fae100)
                                time = leftRemainTime
                            }
                            else if(straightIndex == 0 && leftIndex == 2) {
                                color = ContextCompat.getColor(context, R.color.color_0edc4b)
                                time = leftRemainTime
                            }
                            else if(straightIndex == 1 && leftIndex != 1) {
                                color = ContextCompat.getColor(context, R.color.color_fae100)
                                time = straightRemainTime
                            }
                            else if(straightIndex == 1 && leftIndex == 1) {
                                color = ContextCompat.getColor(context, R.color.color_fae100)
                                time = straightRemainTime
                            }
                            else if(straightIndex == 2 && leftIndex != 2) {
                                color = ContextCompat.getColor(context, R.color.color_0edc4b)
                                time = straightRemainTime
                            }
                            else if(straightIndex == 2 && leftIndex == 2) {
                                color = ContextCompat.getColor(context, R.color.color_0edc4b)
                                time = straightRemainTime
                            }
                        }
                    }

                    binding.trafficLightTime.setTextColor(color)
                    // Example: a time of 12345 splits into 12 whole seconds and a 345 ms first
                    // delay, after which the task fires every 1000 ms.
                    if(time > 0) {
                        this.remainSeconds = time / 1000
                        if(isAttachedToWindow) timerTask = TrafficLightCountdownTask(this).also { timer.schedule(it, (time % 1000).toLong(), 1000) }
                    }
                    else {
                        // A zero or negative time starts no task, so the text is cleared below.
                        this.remainSeconds = 0
                    }
                    // Counts of 4 or less are left blank, so 5 is the smallest number ever written
                    // here.
                    binding.trafficLightTime.text = if(remainSeconds > 4) remainSeconds.toString() else ""
                }
            }
        }
    private var trafSignal: KNCits_TrafSignal? = null

    /**
     * Both observers do nothing with the new value beyond casting it. They re-run layoutSubViews,
     * which reads the states directly from NaviStateHolder.
     */
    private val trafficStateObserver = object: ValueObserver<Boolean> {
        override fun onChanged(data: Boolean) {
            data as Boolean
            this@KNComponentTrafficLightView.layoutSubViews()
        }
    }

    private val guidanceStateObserver = object: ValueObserver<Boolean> {
        override fun onChanged(data: Boolean) {
            data as Boolean
            this@KNComponentTrafficLightView.layoutSubViews()
        }
    }

    /**
     * Only visibility is re-evaluated here, because the lamps and time are set through cits.
     */
    override fun setComponentValue() {
        this.checkVisibility()
    }

    override fun checkVisibility() {
        when(NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode -> {
                // The view is hidden if there is no current location, no signal or no phases, or
                // if distToLocation puts the signal farther than 300 from curLocation. The null
                // checks come first, so the two forced unwraps are only reached when both values
                // are present.
                this.visibility = if(curLocation == null || this.trafSignal == null || this.trafSignal?.spats.isNullOrEmpty() || curLocation!!.distToLocation(this.trafSignal!!.location) > 300) View.GONE else View.VISIBLE
            }
            else -> this.visibility = View.GONE
        }
    }

    override fun initialize() {
        // Each registration here is matched by a removal in onDetachedFromWindow.
        NaviStateHolder.trafficState.addObserver(this.trafficStateObserver)
        NaviStateHolder.guidanceState.addObserver(this.guidanceStateObserver)

        this.checkVisibility()
    }

    override fun layoutSubViews() {
        (this.layoutParams as? ConstraintLayout.LayoutParams)?.let {
            // In the driving modes the top margin adds the status-bar height unless the bar is
            // hidden; every other mode uses the small fixed gap.
            it.topMargin = when(NaviStateHolder.naviViewState) {
                KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode -> {
                    if(NaviStateHolder.statusBarHidden) {
                        resources.getDimension(R.dimen.size_5).toInt()
                    }
                    else {
                        NaviStateHolder.statusBarHeight + resources.getDimension(R.dimen.size_5).toInt()
                    }
                }
                else -> resources.getDimension(R.dimen.size_5).toInt()
            }

            // End-margin priority in the driving modes: a hidden status bar gives the small gap,
            // then an active guidance state gives the widest offset, then an active traffic state
            // a medium one. For example, guidance and traffic both true use size_229.
            it.marginEnd = when(NaviStateHolder.naviViewState) {
                KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode -> {
                    if(NaviStateHolder.statusBarHidden) resources.getDimension(R.dimen.size_5).toInt()
                    else if(NaviStateHolder.guidanceState.value) resources.getDimension(R.dimen.size_229).toInt()
                    else if(NaviStateHolder.trafficState.value) resources.getDimension(R.dimen.size_165).toInt()
                    else resources.getDimension(R.dimen.size_5).toInt()
                }
                else -> resources.getDimension(R.dimen.size_5).toInt()
            }
            // Reassigning layoutParams makes the view request a new layout with the changed
            // margins.
            this.layoutParams = it
        }
        this.checkVisibility()
    }

    override fun onDensityChanged() {
        // After a density change every lamp and its background is rescaled to the same square
        // size, and the spacing and countdown text box are then reapplied.
        listOf(
            binding.trafficLightRedBg,
            binding.trafficLightRed,
            binding.trafficLightYellowBg,
            binding.trafficLightYellow,
            binding.trafficLightGreenBg,
            binding.trafficLightLeft,
            binding.trafficLightStraightBg,
            binding.trafficLightStraight
        ).forEach { view ->
            view.setSizeDimens(R.dimen.size_20, R.dimen.size_20)
        }
        binding.trafficLightRedBg.applyMargins(
            start = R.dimen.size_8
        )
        listOf(
            binding.trafficLightYellowBg,
            binding.trafficLightGreenBg,
            binding.trafficLightStraightBg
        ).forEach { view ->
            view.applyMargins(
                start = R.dimen.size_6
            )
        }
        binding.trafficLightTime.apply {
            setSizeDimens(R.dimen.size_31, R.dimen.size_20)
            applyMargins(
                left = R.dimen.size_5,
                right = R.dimen.size_7
            )
            setPaddingRes(R.dimen.size_16)
        }
    }

    override fun setViewState() {
        // A view-state change moves the margins, so it goes through layoutSubViews, which also
        // rechecks visibility.
        this.layoutSubViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        this.timer.cancel()
        this.timer = Timer("KNComponentTrafficLightViewTimer")
        if(this.remainSeconds > 0) {
            timerTask = TrafficLightCountdownTask(this).also { timer.schedule(it, 1000, 1000) }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.timer.cancel()
        NaviStateHolder.trafficState.removeObserver(this.trafficStateObserver)
        NaviStateHolder.guidanceState.removeObserver(this.guidanceStateObserver)
    }

    override fun setStatusBarHeight() {

    }

    override fun setDarkMode() {

    }
}
