/*
 * Shows a transient info banner (icon, message text and a close button) whose content is chosen by
 * `infoType`, and hides it again through a main-looper `Handler`. Assigning a new `infoType` runs
 * `updateInfoMessage`, which fills the views and queues message 2000 to clear the banner after a
 * delay. `setComponentValue` watches GPS validity and queues message 1000 after 20 seconds of
 * invalid samples; handling that message switches to `GPSFail`. `GPSFail` is never auto-dismissed:
 * it stays until the user closes it or valid GPS returns. Visibility is always recomputed in a
 * posted task from `NaviStateHolder.naviViewState`, and the result is reported to `delegate`.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.brisavik.knsdk.KNFacilityType
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.ui.databinding.KNComponentInfoBinding
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.FinishButtonAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.InfoAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.applyMargins
import com.brisavik.knsdk.popupinfo.setPaddingRes
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.ui.view.KNNaviViewState

class KNComponentInfoView : KNComponentView {
    internal val binding: KNComponentInfoBinding
    /**
     * Runs `handleMessage` on the main looper. It carries two message codes: 1000 for the
     * GPS-failure countdown and 2000 for banner dismissal. Both are removed on detach.
     */
    private val handler: Handler

    var gpsMatched: KNGPSData? = null
    var delegate: KNComponentInfoViewDelegate? = null
    /**
     * The setter acts only on a real change. Assigning the same type again does not restart the
     * dismissal timer: setting `Rest` twice at t=0 and t=2s still hides the banner at t=3s.
     */
    var infoType: KNComponentInfoType = KNComponentInfoType.None
        set(value) {
            if (field != value) {
                field = value
                // The finish button is shown only for `GPSFail`, which matches the only type that
                // is not auto-dismissed. `updateInfoMessage` applies the same rule again.
                if (field == KNComponentInfoType.GPSFail) {
                    binding.infoBtnFinishLayout.visibility = VISIBLE
                } else {
                    binding.infoBtnFinishLayout.visibility = GONE
                }
                updateInfoMessage()
            }
        }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // The inflated layout is added under this view. `initialize` and `setDarkMode` reach its
        // root through `getChildAt(0)`.
        binding = KNComponentInfoBinding.inflate(LayoutInflater.from(context), this)
        handler = Handler(Looper.getMainLooper(), this::handleMessage)
    }

    /**
     * Message 1000 always forces `GPSFail`. Any other message (the 2000 dismissal) clears the
     * banner unless it is showing `GPSFail`, so a stale dismissal cannot hide the GPS warning.
     * Returning true marks the message as handled.
     */
    private fun handleMessage(msg: Message): Boolean {
        if (msg.what == 1000) {
            infoType = KNComponentInfoType.GPSFail
        } else if (infoType != KNComponentInfoType.GPSFail) {
            infoType = KNComponentInfoType.None
            checkVisibility()
        }
        return true
    }

    private fun updateInfoMessage() {
        // Cancelling the pending dismissal gives each new message a full delay. With `Rest` at t=0
        // and `Saved` at t=2s, the banner hides at t=5s, not t=3s.
        if (handler.hasMessages(2000)) {
            handler.removeMessages(2000)
        }

        var nMsg = ""
        var nRes = 0
        var delaySec = 3000L
        when (infoType) {
            KNComponentInfoType.DynamicRouteChange -> {
                // The portrait string is used only when the device is in portrait and the view
                // state is not `SafetyNormal`. In `SafetyNormal` the landscape string is used even
                // in portrait. The same rule applies to `ErrorReport` and `GPSFail`.
                nMsg = context.getString(if (!NaviStateHolder.isLandscape && NaviStateHolder.naviViewState != KNNaviViewState.SafetyNormal) R.string.info_new_route_portrait else R.string.info_new_route_landscape)
                nRes = R.drawable.img_toast_apeach_1
            }
            KNComponentInfoType.DynamicDetecting -> {
                nMsg = context.getString(R.string.info_traffic_status)
                nRes = R.drawable.img_toast_tube_1
            }
            KNComponentInfoType.DynamicSameRoute -> {
                nMsg = context.getString(R.string.info_continue)
                nRes = R.drawable.img_toast_muzi_2
            }
            KNComponentInfoType.BrokenAway -> {
                nMsg = context.getString(R.string.info_research)
                nRes = R.drawable.img_toast_muzi_1
            }
            KNComponentInfoType.Rest -> {
                nMsg = context.getString(R.string.info_rest)
                nRes = R.drawable.img_toast_frodo_1
            }
            KNComponentInfoType.ErrorReport -> {
                nMsg = context.getString(if (!NaviStateHolder.isLandscape && NaviStateHolder.naviViewState != KNNaviViewState.SafetyNormal) R.string.info_error_portrait else R.string.info_error_landscape)
                nRes = R.drawable.img_toast_tube_2
            }
            KNComponentInfoType.GPSFail -> {
                nMsg = context.getString(if (!NaviStateHolder.isLandscape && NaviStateHolder.naviViewState != KNNaviViewState.SafetyNormal) R.string.info_gps_fail_portrait else R.string.info_gps_fail_landscape)
                nRes = R.drawable.img_toast_gps_off
            }
            KNComponentInfoType.Saved -> {
                nMsg = context.getString(R.string.info_saved)
                nRes = R.drawable.img_toast_frodo_1
            }
            KNComponentInfoType.VoiceDownloading -> {
                nMsg = context.getString(R.string.info_voice_downloading)
                nRes = R.drawable.img_toast_tube_1
            }
            KNComponentInfoType.VoiceSelect -> {
                nMsg = context.getString(R.string.info_voice_selected)
                nRes = R.drawable.img_toast_tube_2
            }
            KNComponentInfoType.YugoChange -> {
                nMsg = context.getString(R.string.info_yugochange)
                nRes = R.drawable.img_toast_tube_1
            }
            KNComponentInfoType.SchoolZone -> {
                // Unlike the other orientation-dependent types, `SchoolZone` checks only
                // `isPortrait`, not the view state.
                nMsg = context.getString(if (!NaviStateHolder.isLandscape) R.string.info_school_zone_portrait else R.string.info_school_zone_landscape)
                nRes = R.drawable.img_toast_tube_1
            }
            KNComponentInfoType.ReportIssue -> {
                nMsg = context.getString(R.string.info_report_issue)
                nRes = R.drawable.img_toast_apeach_1
            }
            KNComponentInfoType.ReportIssueFailed -> {
                nMsg = context.getString(R.string.info_report_issue_failed)
                nRes = R.drawable.img_toast_apeach_1
            }
            else -> {
                delaySec = 0L
                nRes = 0
            }
        }

        binding.infoMsgImg.setImageResource(nRes)
        binding.infoMsgImg.visibility = VISIBLE

        // Every type except `GPSFail` gets a dismissal timer. `GPSFail` keeps its close button
        // visible instead.
        if (infoType != KNComponentInfoType.GPSFail) {
            handler.sendEmptyMessageDelayed(2000, delaySec)
            binding.infoBtnFinishLayout.visibility = GONE
        } else {
            binding.infoBtnFinishLayout.visibility = VISIBLE
        }
        binding.infoMsgText.text = nMsg
        // An extra spacing of 0 with a multiplier of 1 resets any line spacing to the plain
        // single-line default.
        binding.infoMsgText.setLineSpacing(0.toFloat(), 1.toFloat())
        checkVisibility()
    }

    override fun checkVisibility() {
        // Posting defers the visibility update to the main looper. Several calls in a row each
        // queue their own update, and each one reads the state current at the time it runs.
        Handler(Looper.getMainLooper()).post(this::updateVisibilityState)
    }

    override fun initialize() {
        // The click listener is on the banner's root, so a tap anywhere on the banner clears it
        // the same way the close handler does.
        getChildAt(0).setOnClickListener(this::onCloseClicked)
        checkVisibility()
        setDarkMode()
        ViewCompat.setAccessibilityDelegate(binding.infoView, InfoAccessibilityDelegate(this))
        ViewCompat.setAccessibilityDelegate(binding.infoBtnFinishLayout, FinishButtonAccessibilityDelegate())
    }

    override fun layoutSubViews() {
        updateInfoMessage()
        checkVisibility()
    }

    /**
     * Re-applies the sizes, margins and paddings from dimension resources so they follow the new
     * density.
     */
    override fun onDensityChanged() {
        binding.infoMsgLane.setSizeDimens(height = R.dimen.size_0_5)
        binding.infoMsgImg.setSizeDimens(R.dimen.size_48, R.dimen.size_48)
        binding.infoMsgImg.applyMargins(end = R.dimen.size_4)
        binding.infoMsgText.applyMargins(start = R.dimen.size_4)
        binding.infoMsgText.setPaddingRes(R.dimen.size_16)
        binding.infoBtnFinishLayout.setSizeDimens(R.dimen.size_48, R.dimen.size_48)
        binding.infoBtnFinishLayout.setPaddingRes(R.dimen.size_12)
        binding.infoBtnFinish.setSizeDimens(R.dimen.size_48, R.dimen.size_48)
        binding.infoBtnFinish.setPaddingRes(R.dimen.size_12)
        binding.infoBtnFinish.applyMargins(end = R.dimen.size_9)
    }

    override fun setStatusBarHeight() {}

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops the pending countdown and dismissal so neither changes `infoType` after the view
        // leaves the window.
        handler.removeMessages(1000)
        handler.removeMessages(2000)
    }

    override fun setComponentValue() {
        // Without both a current location and a matched GPS sample, nothing changes, and an
        // already running 20-second countdown keeps going.
        if (getCurLocation() == null || gpsMatched == null) {
            return
        }
        var bValid = true
        // Inside a tunnel the sample counts as valid whatever its flag says, so losing the signal
        // there never leads to `GPSFail`.
        if (getCurLocation()!!.facilityType != KNFacilityType.KNFacilityType_Tunnel) {
            bValid = gpsMatched!!.valid
        }
        if (bValid) {
            // A valid sample cancels the countdown, and it also clears a `GPSFail` banner that is
            // already showing.
            if (handler.hasMessages(1000)) {
                handler.removeMessages(1000)
            }
            if (infoType == KNComponentInfoType.GPSFail) {
                infoType = KNComponentInfoType.None
                checkVisibility()
            }
        } else if (!handler.hasMessages(1000)) {
            handler.sendEmptyMessageDelayed(1000, 20000)
        }
    }

    /**
     * Picks the background, text color, close icon and divider color from
     * `NaviStateHolder.isDarkMode`. It is called once from `initialize`, and it can be called
     * again when the mode changes.
     */
    override fun setDarkMode() {
        if (NaviStateHolder.isDarkMode) {
            getChildAt(0).setBackgroundColor(ContextCompat.getColor(context, R.color.blue_gray_800))
            binding.infoMsgText.setTextColor(ContextCompat.getColor(context, R.color.white))
            binding.infoBtnFinish.setImageResource(R.drawable.ic_drive_close_n)
            binding.infoMsgLane.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_900))
        } else {
            getChildAt(0).setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            binding.infoMsgText.setTextColor(ContextCompat.getColor(context, R.color.gray_900))
            binding.infoBtnFinish.setImageResource(R.drawable.ic_drive_close)
            binding.infoMsgLane.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_250))
        }
    }

    override fun setViewState() {
        updateInfoMessage()
        checkVisibility()
    }

    private fun onCloseClicked(view: View?) {
        // Setting `None` runs `updateInfoMessage`, which empties the content and queues an
        // immediate dismissal message.
        infoType = KNComponentInfoType.None
        checkVisibility()
    }

    private fun updateVisibilityState() {
        val state = NaviStateHolder.naviViewState
        // The banner can appear only in the three driving and safety view states, and only while a
        // type other than `None` is set. Every other view state hides it.
        visibility = when (state) {
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode, KNNaviViewState.SafetyNormal -> {
                if (infoType != KNComponentInfoType.None) VISIBLE else GONE
            }
            else -> {
                GONE
            }
        }

        // 보이고, 안보이고의 상태 설정
        if (visibility == VISIBLE) {
            // When visible, the message area becomes focusable and reachable by accessibility
            // services. The finish button is added only for `GPSFail`.
            binding.infoView.setFocusable(true)
            binding.infoView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            if (infoType == KNComponentInfoType.GPSFail) {
                binding.infoBtnFinishLayout.setFocusable(true)
                binding.infoBtnFinishLayout.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                // For `GPSFail` a focus event is sent on the message area so accessibility
                // services report it right away.
                binding.infoView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            } else {
                binding.infoBtnFinishLayout.setFocusable(false)
                binding.infoBtnFinishLayout.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        } else {
            binding.infoView.setFocusable(false)
            binding.infoView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            binding.infoBtnFinishLayout.setFocusable(false)
            binding.infoBtnFinishLayout.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        // The delegate is told the visibility on every update, even when it has not changed.
        delegate?.visibleInfoView(visibility == VISIBLE)
    }
}
