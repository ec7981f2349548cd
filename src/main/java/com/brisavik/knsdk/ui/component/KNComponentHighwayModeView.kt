/*
 * Shows a button that switches navigation into highway drive mode, and asks for the switch back
 * when the highway view should close. The direction, safety and citsData properties and three
 * NaviStateHolder observers all feed isHighwayModeNeeded, whose result is cached in
 * closeHighwayMode. Only a change in that cached flag triggers checkVisibility, which sets the
 * button's visibility for the current view state and sends view-mode requests to the delegate.
 * Observers are added in initialize and removed in onDetachedFromWindow.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.HighwayModeViewBinding
import com.brisavik.knsdk.guidance.knguidance.citsguide.objects.KNCits
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNDirection
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafety
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafetyCode
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafetyType
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.navistate.ValueObserver
import com.brisavik.knsdk.popupinfo.HighwayAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.setPaddingRes
import com.brisavik.knsdk.ui.view.KNNaviViewState

class KNComponentHighwayModeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : KNComponentView(context, attrs, defStyleAttr) {

    /**
     * Receives view-mode change requests both from the button tap and from checkVisibility.
     */
    var delegate: KNComponentHighwayModeViewDelegate? = null

    var direction: KNDirection? = null
        set(value) {
            // Assigning an equal value is ignored, so repeating the same guidance object does not
            // recompute the close flag; safety and citsData follow the same rule.
            if (field != value) {
                field = value
                setClosehighWayMode(isHighwayModeNeeded())
            }
        }

    var safety: KNSafety? = null
        set(value) {
            if (field != value) {
                field = value
                setClosehighWayMode(isHighwayModeNeeded())
            }
        }

    var citsData: KNCits? = null
        set(value) {
            if (field != value) {
                field = value
                setClosehighWayMode(isHighwayModeNeeded())
            }
        }
    private val binding = HighwayModeViewBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Computed during construction, while direction, safety and citsData are still null, so it
     * starts as tunnel mode OR route searching.
     */
    private var closeHighwayMode: Boolean = isHighwayModeNeeded()

    override fun layoutSubViews() {
        checkVisibility()
    }

    override fun onDensityChanged() {
        binding.highwayModeBtn.setPaddingRes(R.dimen.size_7)
    }

    /**
     * Availability is read directly in checkVisibility and is not part of closeHighwayMode, so a
     * change here only needs a visibility recheck.
     */
    private val driveModeObserver = object : ValueObserver<Boolean> {
        override fun onChanged(value: Boolean) {
            checkVisibility()
        }
    }
    /**
     * Tunnel and route-search changes alter the close condition itself, so these observers
     * recompute it.
     */
    private val speedObserver = object : ValueObserver<Boolean> {
        override fun onChanged(value: Boolean) {
            setClosehighWayMode(isHighwayModeNeeded())
        }
    }

    private val routeObserver = object : ValueObserver<Boolean> {
        override fun onChanged(value: Boolean) {
            setClosehighWayMode(isHighwayModeNeeded())
        }
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NaviStateHolder.apply {
            highwayModeAvailable.removeObserver(driveModeObserver)
            isTunnelMode.removeObserver(speedObserver)
            isRouteSearching.removeObserver(routeObserver)
        }
    }

    private fun setClosehighWayMode(_closeHighwayMode: Boolean) {
        // Only a real flip reaches checkVisibility, which keeps repeated guidance updates from
        // re-sending delegate requests.
        if (closeHighwayMode != _closeHighwayMode) {
            closeHighwayMode = _closeHighwayMode
            checkVisibility()
        }
    }

    private fun onHighwayButtonClicked(view: View) {
        // The flag is set before the mode change, so while it stays true, later checkVisibility
        // passes in DriveNormal request highway mode again.
        NaviStateHolder.highwayModeRequested.value = true
        delegate?.highwayModeViewReqChangeViewMode(KNNaviViewState.DriveHighwayMode)
    }

    override fun initialize() {

        binding.highwayModeBtn.setOnClickListener {
            onHighwayButtonClicked(it)
        }

        NaviStateHolder.apply {
            highwayModeAvailable.addObserver(driveModeObserver)
            isTunnelMode.addObserver(speedObserver)
            isRouteSearching.addObserver(routeObserver)
        }
        checkVisibility()
        setDarkMode()
        ViewCompat.setAccessibilityDelegate(binding.root, HighwayAccessibilityDelegate())
    }

    override fun setComponentValue() {
        setClosehighWayMode(isHighwayModeNeeded())
    }

    override fun setDarkMode() {
        if (NaviStateHolder.isDarkMode) {
            binding.highwayModeBtn.setImageResource(R.drawable.ic_drive_highway_n)
            binding.highwayModeBtn.setBackgroundResource(R.drawable.drawable_button_with_shadow_n)
        } else {
            binding.highwayModeBtn.setImageResource(R.drawable.ic_drive_highway)
            binding.highwayModeBtn.setBackgroundResource(R.drawable.drawable_button_with_shadow)
        }
    }

    override fun setStatusBarHeight() {

    }

    override fun setViewState() {
        checkVisibility()
    }

    // True when the highway mode button should be closed: tunnel, route search, or nearby guidance ahead.
    fun isHighwayModeNeeded(): Boolean = synchronized(this) {
        // Tunnel or route search closes the mode regardless of location or guidance data.
        if (NaviStateHolder.isTunnelMode.value || NaviStateHolder.isRouteSearching.value) {
            return true
        }

        // With no current location no distance can be measured, so guidance data alone never
        // closes the mode.
        curLocation?: return false

        direction?.let {
            // A direction point at a distance of 2099 or less closes the mode; at 2100 it does
            // not.
            if (curLocation!!.distToLocation(it.location) <= 2099) {
                return true
            }
        }

        safety?.let {
            when (it.safetyType()) {
                // A section safety item closes the mode at any distance.
                KNSafetyType.KNSafetyType_Section -> {
                    return true
                }

                KNSafetyType.KNSafetyType_Camera -> {
                    when (it.code) {
                        // These four camera codes never close the mode; any other camera closes it
                        // within 1099, for example at 1000 but not at 1100.
                        KNSafetyCode.KNSafetyCode_DrivingLaneViolationCamera, KNSafetyCode.KNSafetyCode_LaneAndSpeedViolationCamera, KNSafetyCode.KNSafetyCode_ParkingViolationCamera, KNSafetyCode.KNSafetyCode_TrafficCollectionCamera -> {
                        }

                        else -> {
                            if (curLocation!!.distToLocation(it.location) <= 1099) {
                                return true
                            }
                        }
                    }
                }

                else -> {}
            }
        }

        // Any non-null citsData closes the mode, with no distance check.
        citsData?.let {
            return true
        }

        return false
    }

    internal override fun checkVisibility() {
        // Only DriveNormal can show the button; every other state hides it.
        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal -> {
                if (NaviStateHolder.highwayModeAvailable.value && !closeHighwayMode) {
                    visibility = VISIBLE
                    // A pending request from an earlier tap is sent again each time the button is
                    // shown, so highway mode is re-entered once the close condition clears.
                    if (NaviStateHolder.highwayModeRequested.value) {
                        delegate?.highwayModeViewReqChangeViewMode(KNNaviViewState.DriveHighwayMode)
                    }
                } else {
                    visibility = GONE
                }
            }

            KNNaviViewState.DriveHighwayMode -> {
                visibility = GONE
                // Leaving highway mode is requested whenever the close condition holds;
                // highwayModeRequested is left true, so the mode returns later.
                if (closeHighwayMode) {
                    delegate?.highwayModeViewReqChangeViewMode(KNNaviViewState.DriveNormal)
                }
            }

            else -> {
                visibility = GONE
            }
        }
    }
}
