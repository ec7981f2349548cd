/*
 * Builds the bottom bar of the navigation screen, which shows either a safety panel with the
 * current address and a finish button, or a driving panel with goal text, remaining distance and
 * time, and refresh and menu buttons. The host calls initialize once. setViewState then picks the
 * panel and starts or stops a three-second timer that cycles the goal text, while
 * setComponentValue refreshes the figures and re-posts itself every second through a main-looper
 * handler until the view detaches. Layout comes from ConstraintSets cloned from a freshly inflated
 * view_bottom and cached in the companion, shared by all instances. Button taps go out through
 * delegate.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.gps.defaultGpsData
import com.brisavik.knsdk.ui.databinding.KNBottomViewBinding
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.DriveAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.KNAddressAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.KNFinishAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.RemainTimeAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.applyMargins
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.trip.kntrip.KNTrip
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.ui.utils.getAddressWithReverseGeocodeResult
import com.brisavik.knsdk.ui.utils.getArrivalTime
import com.brisavik.knsdk.ui.utils.getRemainDist
import com.brisavik.knsdk.ui.utils.getRemainTime
import com.brisavik.knsdk.ui.view.KNNaviViewState
import java.util.Timer
import java.util.TimerTask

class KNComponentBottomView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : KNComponentView(context, attrs, defStyleAttr) {
    /**
     * Runs on the main looper, and each message with what-code 2518 calls setComponentValue. That
     * method removes any pending 2518 message and posts a new one a second later, so one
     * self-renewing refresh loop runs once setComponentValue has been called, and it stops only
     * when onDetachedFromWindow removes the message.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) = setComponentValue()
    }
    internal val binding: KNBottomViewBinding = KNBottomViewBinding.inflate(LayoutInflater.from(context), this)
    /**
     * Read once at construction, and initialize reverse-geocodes this position to fill the safety
     * address before any live location arrives. Falls back to defaultGpsData when the SDK returns
     * no GPS manager or no recent fix.
     */
    private val gpsData = KNSDK.sharedGpsManager()?.recentGpsData ?: defaultGpsData()
    var delegate : KNComponentBottomViewDelegate? = null
    internal var curTrip : KNTrip? = null
    private var indoorMode = false
    /**
     * Setting a route turns indoor mode on and setting null turns it off. updateControls re-runs
     * at once so the refresh button and the distance panels match.
     */
    internal var indoorRoute : KNRoute? = null
        set(value) {
            field = value
            indoorMode = value != null
            updateControls()
        }
    /**
     * Selects the goal text: 0 destination name, 1 address, 2 road name, 3 bus text. The timer
     * thread writes it, so the setter posts updateGoalText to the main looper rather than touching
     * views on the calling thread.
     */
    private var state = 0
        set(value) {
            field = value
            Handler(Looper.getMainLooper()).post { updateGoalText() }
        }
    /**
     * Last reverse-geocoded address or the fixed fallback string; state 1 is reachable only while
     * it is non-empty.
     */
    private var addressText : String? = null
    /**
     * Set from outside; state 3 is entered from state 2 only while this is non-empty.
     */
    internal var busUsableTxt : String? = null
    /**
     * Simulation repeat mode, toggled by the refresh button in simulation and used to pick the
     * repeat icon in updateControls and setDarkMode.
     */
    var alwaysRepeat = true
    private var timer : Timer? = null
    private var stateTimerTask : TimerTask? = null

    // Cycles the goal text between destination, address, road name and bus info every 3 seconds.
    private fun settingTimer(isCancel: Boolean) {
        // Cancelling clears both fields, so the next start builds a new Timer, since a cancelled
        // java.util.Timer cannot schedule again.
        if (isCancel) {
            stateTimerTask?.cancel()
            stateTimerTask = null
            timer?.cancel()
            timer = null
        } else {
            // Starting does nothing while a timer exists, so repeated setViewState calls in a
            // driving state never stack timers.
            if (timer == null) {
                timer = Timer("stateChangeTimer")
                val task = object : TimerTask() {
                    override fun run() {
                        // Worked example: with an address and a road name but no bus text the
                        // state runs 0, 1, 2, 0. With only a road name it runs 0, 2, 0, and with
                        // neither it stays 0. State 3 always returns to 0.
                        state = when (state) {
                            0 -> when {
                                addressText.isNullOrEmpty().not() -> 1
                                !curLocation?.roadName.isNullOrEmpty() -> 2
                                else -> 0
                            }
                            1 -> if (curLocation?.roadName.isNullOrEmpty()) 0 else 2
                            2 -> if (busUsableTxt.isNullOrEmpty()) 0 else 3
                            else -> 0
                        }
                    }
                }
                stateTimerTask = task
                // First change after 3000 ms, then every 3000 ms, on the timer's own thread.
                timer?.schedule(task, 3000, 3000)
            }
        }
    }

    /**
     * The icon always updates, but the text stays unchanged while there is no location or no trip.
     */
    private fun updateGoalText() {
        updateDestinationIcon()
        if (curLocation != null) {
            curTrip?.let { trip ->
                binding.bottomDriveGoalText.text = when (state) {
                    1 -> addressText
                    2 -> curLocation!!.roadName
                    3 -> busUsableTxt
                    else -> trip.goal.name
                }
            }
        }
    }

    private fun updateDestinationIcon() {
        // Made visible first so that leaving state 3, which hides the icon, shows it again.
        binding.bottomDriveGoalImg.visibility = View.VISIBLE
        binding.bottomDriveGoalImg.setImageResource(
            when (state) {
                0 -> if (NaviStateHolder.isDarkMode) R.drawable.ic_drive_now_destination_n else R.drawable.ic_drive_now_destination
                1 -> if (NaviStateHolder.isDarkMode) R.drawable.ic_drive_now_me_n else R.drawable.ic_drive_now_me
                2 -> if (NaviStateHolder.isDarkMode) R.drawable.ic_drive_now_road_n else R.drawable.ic_drive_now_road
                // State 3 shows the bus text with no icon beside it.
                3 -> {
                    binding.bottomDriveGoalImg.visibility = View.GONE
                    0
                }
                else -> if (NaviStateHolder.isDarkMode) R.drawable.ic_drive_now_destination_n else R.drawable.ic_drive_now_destination
            }
        )
    }

    /**
     * SafetyNormal always shows the bar. Driving states need both curLocation and curTrip, and any
     * other view state hides it.
     */
    override fun checkVisibility() {
        visibility =
            when (NaviStateHolder.naviViewState) {
                KNNaviViewState.SafetyNormal -> View.VISIBLE
                KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode -> if (curLocation == null || curTrip == null) View.GONE else {
                    // When the bar reappears after being gone, the goal text restarts from the
                    // destination name; assigning state also posts updateGoalText.
                    if (visibility == View.GONE) state = 0
                    View.VISIBLE
                }
                else -> View.GONE
            }
    }

    override fun initialize() {
        // One-off address lookup for the construction-time position. On error nothing changes, and
        // an empty result shows the fixed fallback string. The safety label and addressText get
        // the same value, so the goal-text cycle can show it as state 1.
        KNSDK.reverseGeocodeWithPos(gpsData.pos) { error , _ , province, city, local ->
            if(error == null) {
                getAddressWithReverseGeocodeResult(province, city, local).let {
                    when {
                        TextUtils.isEmpty(it).not() -> binding.bottomSafetyAddressText.text = it.also { text -> addressText = text }
                        else -> binding.bottomSafetyAddressText.text = "주소 정보 없음".also { text -> addressText = text }
                    }
                }
            }
        }

        with(binding) {
            bottomSafetyBtnFinishLayout.setOnClickListener { delegate?.bottomViewGuideEnded() }
            // In simulation the button toggles repeat mode and swaps its own icon without calling
            // the delegate. Otherwise it asks the delegate to reroute.
            bottomDriveBtnRefresh.setOnClickListener {
                if (NaviStateHolder.isSimulation) {
                    alwaysRepeat = !alwaysRepeat
                    binding.bottomDriveBtnRefresh.setImageResource(
                        if (alwaysRepeat) {
                            if (NaviStateHolder.isDarkMode) R.drawable.ic_simul_drive_repeat_n else R.drawable.ic_simul_drive_repeat
                        } else {
                            if (NaviStateHolder.isDarkMode) R.drawable.ic_simul_drive_repeat_1_n else R.drawable.ic_simul_drive_repeat_1
                        }
                    )
                } else delegate?.bottomViewGuideReroute()
            }
            // Closes simulated guidance in simulation and opens the menu otherwise.
            bottomDriveBtnMenu.setOnClickListener { if (NaviStateHolder.isSimulation) delegate?.bottomViewSimulGuideClose() else delegate?.bottomViewOnMenu() }
            // The goal, time and distance areas all flip between arrival clock and remaining
            // duration.
            bottomDriveGoalLayout.setOnClickListener { setArrival(!arrival) }
            bottomDriveRemainTimeConstraintLayout.setOnClickListener { setArrival(!arrival) }
            bottomDriveRemainDistConstraintLayout.setOnClickListener { setArrival(!arrival) }
        }
        // Starts in arrival-clock mode before the first layout, because layoutSubViews copies
        // these visibilities into the time constraint set. checkVisibility and setDarkMode then
        // set the first visibility, colours and button state.
        setArrival(true)
        checkVisibility()
        setDarkMode()
    }

    override fun layoutSubViews() {
        checkVisibility()
        // The template inflation runs only if a lookup below misses the cache, and at most once
        // per call.
        val inflatedLayout = lazy {
            LayoutInflater.from(context).inflate(R.layout.view_bottom, null) as ConstraintLayout
        }
        // Constraint sets also carry child visibility, so the current arrival-mode visibilities
        // are written into the set before applyTo. Without this, applying the cloned template
        // would undo setArrival. These writes go into the cached instance.
        with(getConstraintSet(R.id.bottom_drive_remain_time_constraint_layout, NaviStateHolder.isLandscape) {
            it.clone(inflatedLayout.value.findViewById<ConstraintLayout?>(R.id.bottom_drive_remain_time_constraint_layout))
        }) {
            setVisibility(R.id.bottom_drive_remain_time_ampm, binding.bottomDriveRemainTimeAmpm.visibility)
            setVisibility(R.id.bottom_drive_remain_time_arrival_text, binding.bottomDriveRemainTimeArrivalText.visibility)
            setVisibility(R.id.bottom_drive_remain_time_duration_text, binding.bottomDriveRemainTimeDurationText.visibility)
            setVisibility(R.id.bottom_drive_remain_time_unit, binding.bottomDriveRemainTimeUnit.visibility)
            applyTo(binding.bottomDriveRemainTimeConstraintLayout)
        }
        getConstraintSet(R.id.bottom_drive_remain_dist_constraint_layout, NaviStateHolder.isLandscape) {
            it.clone(inflatedLayout.value.findViewById<ConstraintLayout?>(R.id.bottom_drive_remain_dist_constraint_layout))
        }.applyTo(binding.bottomDriveRemainDistConstraintLayout)
        getConstraintSet(R.id.bottom_safety_constraint_layout, NaviStateHolder.isLandscape) {
            it.clone(inflatedLayout.value.findViewById<ConstraintLayout?>(R.id.bottom_safety_constraint_layout))
        }.applyTo(binding.bottomSafetyConstraintLayout) // 주행안전성
        getConstraintSet(R.id.bottom_drive_constraint_layout, NaviStateHolder.isLandscape) {
            it.clone(inflatedLayout.value.findViewById<ConstraintLayout?>(R.id.bottom_drive_constraint_layout))
        }.applyTo(binding.bottomDriveConstraintLayout) // 주행
        // The root set is keyed by the layout id rather than a view id. The panel visibilities
        // chosen by setViewState are copied in for the same reason as above, and the set goes to
        // the first child, which the code expects to be a ConstraintLayout.
        with(getConstraintSet(R.layout.view_bottom, NaviStateHolder.isLandscape) {
            it.clone(inflatedLayout.value)
        }) {
            setVisibility(R.id.bottom_safety_constraint_layout, binding.bottomSafetyConstraintLayout.visibility)
            setVisibility(R.id.bottom_drive_constraint_layout, binding.bottomDriveConstraintLayout.visibility)
            applyTo(getChildAt(0) as ConstraintLayout)
        }
        with(binding.bottomSafetyBtnFinish) {
            // First dimension is 48 in landscape and 88 in portrait; the second is always 48.
            setSizeDimens(if (NaviStateHolder.isLandscape) R.dimen.size_48 else R.dimen.size_88,
                R.dimen.size_48
            )
        }
        // Re-applied after the constraint sets so that colours and icons match the current mode.
        setDarkMode()
        // Delegates are created anew on every layout pass and receive this view.
        ViewCompat.setAccessibilityDelegate(binding.bottomDriveGoalLayout, DriveAccessibilityDelegate(this))
        binding.bottomSafetyInfoLayout.accessibilityDelegate = RemainTimeAccessibilityDelegate(this)
        binding.bottomSafetyAddressLayout.accessibilityDelegate = KNAddressAccessibilityDelegate(this)
        ViewCompat.setAccessibilityDelegate(binding.bottomSafetyBtnFinishLayout, KNFinishAccessibilityDelegate())
    }

    override fun onDensityChanged() {
        // Cached sets were cloned from views at the old density and hold pixel sizes, so they are
        // dropped and rebuilt on the next lookup. This clears them for every instance, since the
        // cache lives in the companion.
        cache.clear()
        with(binding) {
            // Re-resolves each text size from its dimen at the new density.
            listOf(
                Pair(binding.bottomSafetyAddressText, R.dimen.size_18),
                Pair(binding.bottomDriveGoalText, R.dimen.size_16),
                Pair(binding.bottomDriveRemainTimeAmpm, R.dimen.size_18),
                Pair(binding.bottomDriveRemainTimeArrivalText, R.dimen.size_28),
                Pair(binding.bottomDriveRemainTimeDurationText, R.dimen.size_28),
                Pair(binding.bottomDriveRemainTimeUnit, R.dimen.size_18),
                Pair(binding.bottomDriveRemainDistValue, R.dimen.size_28),
                Pair(binding.bottomDriveRemainDistUnit, R.dimen.size_18),
                Pair(binding.bottomDriveIndoorRemainDistTxt, R.dimen.size_18),
                Pair(binding.bottomDriveIndoorRemainDistValue, R.dimen.size_28),
                Pair(binding.bottomDriveIndoorRemainDistUnit, R.dimen.size_18)
            ).forEach {
                it.first.setTextSizeFromDimen(it.second)
            }
            resources.getDimensionPixelSize(R.dimen.size_12).let {
                binding.bottomSafetyBtnFinish.setPadding(it, it, it, it)
                binding.bottomDriveBtnRefresh.setPadding(it, it, it, it)
                binding.bottomDriveBtnMenu.setPadding(it, it, it, it)
            }
            binding.bottomSafetyAddressImg.run {
                setSizeDimens(R.dimen.size_24, R.dimen.size_24)
                applyMargins(start = R.dimen.size_17)
            }
            binding.bottomSafetyAddressText.applyMargins(start = R.dimen.size_4, end = R.dimen.size_17)
            binding.bottomDriveGoalImg.setSizeDimens(R.dimen.size_24, R.dimen.size_24)
            binding.bottomDriveIndoorRemainDistValue.applyMargins(left = R.dimen.size_16)
            binding.bottomDriveIndoorRemainDistUnit.applyMargins(start = R.dimen.size_2)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the one-second refresh loop and the goal-text timer so neither runs after detach.
        // A later setComponentValue call restarts the loop, and setViewState in a driving state
        // restarts the timer.
        if (handler.hasMessages(2518)) handler.removeMessages(2518)
        stateTimerTask?.cancel()
        stateTimerTask = null
        timer?.cancel()
        timer = null
    }

    internal var arrival = true
    /**
     * true shows the AM/PM label and the arrival clock, and false shows the remaining duration and
     * its unit. The delegate hears every call, including the first one from initialize, and the
     * time layout's constraint set picks up these visibilities on the next layoutSubViews.
     */
    fun setArrival(arrivalFlag: Boolean) {
        arrival = arrivalFlag
        with(binding) {
            when (arrivalFlag) {
                true -> {
                    bottomDriveRemainTimeAmpm.visibility = View.VISIBLE
                    bottomDriveRemainTimeArrivalText.visibility = View.VISIBLE
                    bottomDriveRemainTimeDurationText.visibility = View.GONE
                    bottomDriveRemainTimeUnit.visibility = View.GONE
                }
                false -> {
                    bottomDriveRemainTimeAmpm.visibility = View.GONE
                    bottomDriveRemainTimeArrivalText.visibility = View.GONE
                    bottomDriveRemainTimeDurationText.visibility = View.VISIBLE
                    bottomDriveRemainTimeUnit.visibility = View.VISIBLE
                }
            }
        }
        delegate?.bottomViewIsArrival(arrivalFlag)
    }

    /**
     * Called from outside and again by the handler every second. Each call removes any pending
     * refresh message before posting one new one, so extra external calls never create parallel
     * loops.
     */
    override fun setComponentValue() {
        checkVisibility()
        if (handler.hasMessages(2518)) handler.removeMessages(2518)
        curLocation?.apply {
            // Reverse-geocodes the live position on every tick. Results land asynchronously and
            // update the safety label and addressText as in initialize.
            KNSDK.reverseGeocodeWithPos(pos) { error, _, province, city, local ->
                if(error == null) {
                    getAddressWithReverseGeocodeResult(province, city, local).let {
                        when {
                            TextUtils.isEmpty(it).not() -> binding.bottomSafetyAddressText.text = it.also { text -> addressText = text }
                            else -> binding.bottomSafetyAddressText.text = "주소 정보 없음".also { text -> addressText = text }
                        }
                    }
                }
            }
            curTrip?.let { trip ->
                getRemainDist(trip.remainDist()).let {
                    binding.bottomDriveRemainDistValue.text = it.first
                    binding.bottomDriveRemainDistUnit.text = it.second
                }
                binding.bottomDriveRemainTimeDurationText.text = getRemainTime(trip.remainTime())
                // The arrival clock comes from the remaining time with localized AM and PM labels;
                // the first half goes to the AM/PM label and the second to the clock. Duration and
                // arrival text are both always filled, and setArrival decides which one shows.
                getArrivalTime(trip.remainTime(), context.getString(R.string.bottom_am), context.getString(R.string.bottom_pm)).let {
                    binding.bottomDriveRemainTimeAmpm.text = it.first
                    binding.bottomDriveRemainTimeArrivalText.text = it.second
                }
                // Indoor distance is measured along indoorRoute from the current location and is
                // skipped outside indoor mode or with no route.
                if (indoorMode) {
                    indoorRoute?.let { route ->
                        getRemainDist(route.remainDistFromLocation(curLocation!!)).let {
                            binding.bottomDriveIndoorRemainDistValue.text = it.first
                            binding.bottomDriveIndoorRemainDistUnit.text = it.second
                        }
                    }
                }
            }
        }
        // Runs even with no location, so button state keeps up with mode changes.
        updateControls()
        handler.sendEmptyMessageDelayed(2518, 1000) // 1000ms
    }

    private fun updateControls() {
        with(binding) {
            when {
                // The indoor-goal check reads the active guidance trip from KNSDK, not curTrip.
                // The refresh button is disabled only when indoor mode is on and that goal has
                // indoor info.
                indoorMode && KNSDK.sharedGuidance()?.trip?.goal?.indoorInfo != null -> {
                    bottomDriveBtnRefresh.setImageResource(R.drawable.ic_drive_refresh_disabled)
                    bottomDriveBtnRefresh.isEnabled = false
                }
                else -> {
                    // In simulation the same button shows the repeat icon that matches
                    // alwaysRepeat.
                    if (NaviStateHolder.isSimulation) {
                        bottomDriveBtnRefresh.setImageResource(
                            if (alwaysRepeat) {
                                if (NaviStateHolder.isDarkMode) R.drawable.ic_simul_drive_repeat_n else R.drawable.ic_simul_drive_repeat
                            } else {
                                if (NaviStateHolder.isDarkMode) R.drawable.ic_simul_drive_repeat_1_n else R.drawable.ic_simul_drive_repeat_1
                            }
                        )
                        bottomDriveBtnRefresh.isEnabled = true
                    } else {
                        bottomDriveBtnRefresh.setImageResource(
                            if (NaviStateHolder.isDarkMode) R.drawable.ic_drive_refresh_n else R.drawable.ic_drive_refresh
                        )
                        bottomDriveBtnRefresh.isEnabled = true
                    }
                }
            }

            // Same condition as above: the indoor distance panel replaces remaining distance and
            // time only when both hold. With indoor mode but no indoor goal, the normal panels
            // stay.
            val ind = if (indoorMode) KNSDK.sharedGuidance()?.trip?.goal?.indoorInfo else null
            if (ind != null) {
                bottomDriveRemainDistConstraintLayout.visibility = View.GONE
                bottomDriveRemainTimeConstraintLayout.visibility = View.GONE
                bottomDriveIndoorRemainDistConstraintLayout.visibility = View.VISIBLE
            } else {
                bottomDriveRemainDistConstraintLayout.visibility = View.VISIBLE
                bottomDriveRemainTimeConstraintLayout.visibility = View.VISIBLE
                bottomDriveIndoorRemainDistConstraintLayout.visibility = View.GONE
            }

            // In portrait the goal area's left edge is anchored to the distance panel that indoor
            // mode implies. connect writes into the cached portrait set, so layoutSubViews later
            // reapplies the same anchoring. Landscape leaves its cached set untouched.
            if (NaviStateHolder.isLandscape.not()) {
                getConstraintSet(R.id.bottom_drive_constraint_layout, false) {
                    it.clone(
                        (LayoutInflater.from(context).inflate(R.layout.view_bottom, null) as ConstraintLayout).findViewById<ConstraintLayout?>(R.id.bottom_drive_constraint_layout)
                    )
                }.also {
                    if (indoorMode) it.connect(R.id.bottom_drive_goal_layout, ConstraintSet.LEFT, R.id.bottom_drive_indoor_remain_dist_constraint_layout, ConstraintSet.RIGHT)
                    else it.connect(R.id.bottom_drive_goal_layout, ConstraintSet.LEFT, R.id.bottom_drive_remain_dist_constraint_layout, ConstraintSet.RIGHT)
                    it.setVisibility(R.id.bottom_drive_remain_dist_constraint_layout, bottomDriveRemainDistConstraintLayout.visibility)
                    it.setVisibility(R.id.bottom_drive_remain_time_constraint_layout, bottomDriveRemainTimeConstraintLayout.visibility)
                    it.setVisibility(R.id.bottom_drive_indoor_remain_dist_constraint_layout, bottomDriveIndoorRemainDistConstraintLayout.visibility)
                }.applyTo(bottomDriveConstraintLayout)
            }
        }
    }

    /**
     * Applies colours and icons for NaviStateHolder.isDarkMode. The refresh icon set here is set
     * again by updateControls at the end, which also covers the disabled indoor case.
     */
    override fun setDarkMode() {
        updateDestinationIcon()
        when(NaviStateHolder.isDarkMode) {
            true -> {
                // The background goes on the first child, the same view layoutSubViews applies the
                // root constraint set to.
                getChildAt(0).setBackgroundColor(ContextCompat.getColor(context, R.color.blue_gray_950))
                with(binding) {
                    bottomSafetyAddressImg.setImageResource(R.drawable.ic_drive_now_me_n)
                    bottomSafetyAddressText.setTextColor(ContextCompat.getColor(context, R.color.white))
                    bottomSafetyLine1.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
                    bottomSafetyLine2.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
                    bottomSafetyBtnFinish.setImageResource(R.drawable.ic_drive_close_n)
                    bottomDriveGoalText.setTextColor(ContextCompat.getColor(context, R.color.white))
                    bottomDriveRemainTimeAmpm.setTextColor(ContextCompat.getColor(context, R.color.white))
                    bottomDriveRemainTimeArrivalText.setTextColor(ContextCompat.getColor(context, R.color.white))
                    bottomDriveRemainTimeDurationText.setTextColor(ContextCompat.getColor(context, R.color.white))
                    bottomDriveRemainTimeUnit.setTextColor(ContextCompat.getColor(context, R.color.white))
                    bottomDriveRemainDistValue.setTextColor(ContextCompat.getColor(context, R.color.white))
                    bottomDriveRemainDistUnit.setTextColor(ContextCompat.getColor(context, R.color.white))
                    bottomDriveLine5.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
                    bottomDriveLine3.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
                    bottomDriveLine1.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
                    bottomDriveLine4.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
                    bottomDriveLine2.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
                    bottomDriveIndoorRemainDistTxt.setTextColor(ContextCompat.getColor(context, R.color.white))
                    bottomDriveIndoorRemainDistValue.setTextColor(ContextCompat.getColor(context, R.color.white))
                    bottomDriveIndoorRemainDistUnit.setTextColor(ContextCompat.getColor(context, R.color.white))
                    NaviStateHolder.isSimulation.let {
                        if (it) {
                            bottomDriveBtnRefresh.setImageResource(if (alwaysRepeat) R.drawable.ic_simul_drive_repeat_n else R.drawable.ic_simul_drive_repeat_1_n)
                            bottomDriveBtnMenu.setImageResource(R.drawable.ic_simul_drive_close_n)
                        } else {
                            bottomDriveBtnRefresh.setImageResource(R.drawable.ic_drive_refresh_n)
                            bottomDriveBtnMenu.setImageResource(R.drawable.ic_drive_menu_n)
                        }
                    }
                }
            }
            else -> {
                getChildAt(0).setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                with(binding) {
                    bottomSafetyAddressImg.setImageResource(R.drawable.ic_drive_now_me)
                    bottomSafetyAddressText.setTextColor(ContextCompat.getColor(context, R.color.gray_900))
                    bottomSafetyLine1.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_250))
                    bottomSafetyLine2.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_250))
                    bottomSafetyBtnFinish.setImageResource(R.drawable.ic_drive_close)
                    bottomDriveGoalText.setTextColor(ContextCompat.getColor(context, R.color.gray_900))
                    bottomDriveRemainTimeAmpm.setTextColor(ContextCompat.getColor(context, R.color.gray_900))
                    bottomDriveRemainTimeArrivalText.setTextColor(ContextCompat.getColor(context, R.color.gray_900))
                    bottomDriveRemainTimeDurationText.setTextColor(ContextCompat.getColor(context, R.color.gray_900))
                    bottomDriveRemainTimeUnit.setTextColor(ContextCompat.getColor(context, R.color.gray_900))
                    bottomDriveRemainDistValue.setTextColor(ContextCompat.getColor(context, R.color.gray_900))
                    bottomDriveRemainDistUnit.setTextColor(ContextCompat.getColor(context, R.color.gray_900))
                    bottomDriveLine5.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_250))
                    bottomDriveLine3.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_250))
                    bottomDriveLine1.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_250))
                    bottomDriveLine4.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_250))
                    bottomDriveLine2.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_250))
                    bottomDriveIndoorRemainDistTxt.setTextColor(ContextCompat.getColor(context, R.color.gray_900))
                    bottomDriveIndoorRemainDistValue.setTextColor(ContextCompat.getColor(context, R.color.gray_900))
                    bottomDriveIndoorRemainDistUnit.setTextColor(ContextCompat.getColor(context, R.color.gray_900))
                    NaviStateHolder.isSimulation.let {
                        if (it) {
                            bottomDriveBtnRefresh.setImageResource(if (alwaysRepeat) R.drawable.ic_simul_drive_repeat else R.drawable.ic_simul_drive_repeat_1)
                            bottomDriveBtnMenu.setImageResource(R.drawable.ic_simul_drive_close)
                        } else {
                            bottomDriveBtnRefresh.setImageResource(R.drawable.ic_drive_refresh)
                            bottomDriveBtnMenu.setImageResource(R.drawable.ic_drive_menu)
                        }
                    }
                }
            }
        }
        updateControls()
    }

    /**
     * Shows at most one panel, starts the goal-text timer only in driving states and stops it
     * otherwise. layoutSubViews then carries the new panel visibilities into the root constraint
     * set. Stopping does not reset state; checkVisibility does that when the bar reappears.
     */
    override fun setViewState() {
        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.SafetyNormal -> {
                binding.bottomSafetyConstraintLayout.visibility = View.VISIBLE
                binding.bottomDriveConstraintLayout.visibility = View.GONE
                settingTimer(true)
            }
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode -> {
                binding.bottomSafetyConstraintLayout.visibility = View.GONE
                binding.bottomDriveConstraintLayout.visibility = View.VISIBLE
                settingTimer(false)
            }
            else -> {
                binding.bottomSafetyConstraintLayout.visibility = View.GONE
                binding.bottomDriveConstraintLayout.visibility = View.GONE
                settingTimer(true)
            }
        }
        layoutSubViews()
    }

    /**
     * Nothing in this bar is adjusted for the status bar height.
     */
    override fun setStatusBarHeight() {}

    companion object {
        // Constraint sets cached per (layout id, landscape flag).
        private val cache = mutableMapOf<Pair<Int, Boolean>, ConstraintSet>()
        /**
         * On a miss, a new ConstraintSet is filled by function, usually a clone of a template
         * view, and stored. On a hit, function does not run and the stored, mutable instance is
         * returned. Example: the first portrait lookup for the drive layout inflates and clones,
         * later portrait lookups reuse that set, and the first landscape lookup clones again under
         * its own key.
         */
        fun getConstraintSet(id: Int, flag: Boolean, function: (ConstraintSet) -> Unit): ConstraintSet {
            Pair(id, flag).let { newPair ->
                return cache[newPair] ?: ConstraintSet().also {
                    function(it)
                    cache[newPair] = it
                }
            }
        }

        /**
         * Uses the dimen's rounded whole pixel size in px units, so no further sp scaling is
         * applied on top.
         */
        fun TextView.setTextSizeFromDimen(dimenResId: Int) {
            resources.getDimensionPixelSize(dimenResId).let {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, it.toFloat()) // px 기준 설정
            }
        }
    }
}
