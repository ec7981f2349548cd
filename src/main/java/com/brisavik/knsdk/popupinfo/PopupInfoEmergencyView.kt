/*
 * Shows an emergency-vehicle popup whose content is driven by assignments to eData: the first
 * non-null value plays a voice clip, and every accepted assignment refreshes the text through
 * updateContent. While the state is on-sight it shows the remaining distance and the time; any
 * other state, or null data, sends one handler message. That message starts a background countdown
 * that ends by closing the popup. userClose, voiceChk, closeRun and timerCnt are shared by the
 * setter, the handler, the countdown thread and the close button, and checkVisibility reports each
 * visibility decision to the delegate.
 */
package com.brisavik.knsdk.popupinfo

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.soundplayer.KNSoundPlayer
import com.brisavik.knsdk.ui.databinding.PopupInfoEmergencyBinding
import com.brisavik.knsdk.guidance.knguidance.citsguide.objects.KNCitsState
import com.brisavik.knsdk.guidance.knguidance.citsguide.objects.KNCits_Emergency
import com.brisavik.knsdk.guidance.knsoundcontainer.KNVoiceGenderType
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentPopupInfoSubViewDelegate
import com.brisavik.knsdk.ui.component.KNComponentView
import com.brisavik.knsdk.ui.view.KNNaviViewState
import java.util.Locale
import kotlin.concurrent.thread

@SuppressLint("SetTextI18n")
class PopupInfoEmergencyView : KNComponentView {
    constructor(context: Context): this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    private val binding: PopupInfoEmergencyBinding = PopupInfoEmergencyBinding.inflate(LayoutInflater.from(context), this)

    var delegate: KNComponentPopupInfoSubViewDelegate? = null
    /**
     * Once true, the eData setter ignores every assignment and checkVisibility keeps the view
     * GONE; the close button and the end of the countdown set it.
     */
    var userClose: Boolean = false
    /**
     * Limits the voice clip to at most one play, since nothing in this class sets it back to
     * false.
     */
    var voiceChk: Boolean = false
    /**
     * Set when the countdown starts, so updateContent sends the close message only once.
     */
    var closeRun: Boolean = false
    /**
     * Counts countdown ticks of 100 ms each; starting from 59 the loop runs 59 times, about 5.9
     * seconds.
     */
    @Volatile
    var timerCnt: Int = 59

    var eData: KNCits_Emergency? = null
        set(value) {
            // The whole setter, including storing the value, is skipped once the popup has been
            // closed.
            if(!userClose) {
                // Voice plays only on a change from no data to data, so later updates of the same
                // event stay silent.
                if(field == null && (value != null)) {
                    if(!voiceChk) {
                        userClose = false
                        timerCnt = 59
                        voiceChk = true
                        val guide = KNSDK.sharedGuidance()
                        val voiceSetting = guide?.sndContainer?.genderType
                        // Any setting other than the male voice, including a missing guidance
                        // object, falls back to the female clip.
                        val voiceUrl = if(voiceSetting == KNVoiceGenderType.KNVoiceGenderType_Man) {
                            value.voiceMan
                        } else {
                            value.voiceWoman
                        }

                        val playlist = MediaPlayer()
                        try {
                            playlist.setDataSource(context, Uri.parse(voiceUrl))
                            // The source is prepared asynchronously, and the player is handed to
                            // KNSoundPlayer once it is ready.
                            playlist.setOnPreparedListener { mp ->
                                mp.setOnErrorListener(null)
                                KNSoundPlayer.play(arrayListOf(mp), true, PlayerListFactory.instance, null)
                            }
                            playlist.setOnErrorListener { mp, _, _ ->
                                mp.release()
                                true
                            }
                            playlist.prepareAsync()
                        } catch (e: Exception) {
                            playlist.release()
                        }
                    }
                }
                // The field is stored before updateContent runs because updateContent reads eData
                // back through this property.
                field = value
                updateContent()
            }
        }

    override fun initialize() {
        // A tap marks the popup as closed by the user, and re-checking visibility then yields
        // GONE.
        binding.popupInfoEmergencyBtn.setOnClickListener {
            userClose = true
            checkVisibility()
        }
    }

    @SuppressLint("HandlerLeak")
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            closeRun = true
            binding.popupInfoEmergencyBtnProgressLayout.visibility = View.VISIBLE
            // The bar's maximum is the counter's value at this moment, so the bar starts full and
            // drains as timerCnt drops.
            binding.popupInfoEmergencyBtnProgress.max = timerCnt
            binding.popupInfoEmergencyRemainDist.text = "차량 통과 완료"
            // Each tick sleeps 100 ms off the UI thread, posts an update of the bar and label,
            // then decrements; the label shows timerCnt/10, so 59 shows 5 and 9 shows 0.
            thread(name = "comp_popupInfo_emergency") {
                do  {
                    Thread.sleep(100)
                    val cnt = timerCnt
                    Handler(Looper.getMainLooper()).post {
                        binding.popupInfoEmergencyBtnProgress.progress = cnt
                        binding.popupInfoEmergencyBtnCountText.text = (cnt/10).toString()
                    }
                    timerCnt--
                } while (timerCnt != 0)
                // Once the loop reaches zero, closing is posted back to the main thread, where the
                // popup is marked closed, cleared and hidden.
                Handler(Looper.getMainLooper()).post {
                    eData = null
                    userClose = true
                    checkVisibility()
                }
            }
        }
    }

    override fun setStatusBarHeight() {

    }

    override fun setDarkMode() {

    }

    override fun onDensityChanged() {
        binding.popupInfoEmergencyIcon.setSizeDimens(R.dimen.size_24, R.dimen.size_24)
        binding.popupInfoEmergencyIcon.applyMargins(left = R.dimen.size_17, top = R.dimen.size_22)

        binding.popupInfoEmergencyTitle.applyMargins(left = R.dimen.size_9)
        binding.popupInfoEmergencyTitle.setTextSizeRes(R.dimen.size_18)

        binding.popupInfoEmergencyRemainDist.applyMargins(top = R.dimen.size_8, right = R.dimen.size_16)
        binding.popupInfoEmergencyRemainDist.setTextSizeRes(R.dimen.size_18)

        binding.popupInfoEmergencyTime.applyMargins(top = R.dimen.size_8)
        binding.popupInfoEmergencyTime.setTextSizeRes(R.dimen.size_16)

        binding.popupInfoEmergencyBtnConstraintLayout.setSizeDimens(height = R.dimen.size_48)

        binding.popupInfoEmergencyBtnClose.applyMargins(left = R.dimen.size_0_5, top = R.dimen.size_0_5)
        binding.popupInfoEmergencyBtnClose.setTextSizeRes(R.dimen.size_16)

        binding.popupInfoEmergencyBtnProgressLayout.setSizeDimens(R.dimen.size_24, R.dimen.size_24)
        binding.popupInfoEmergencyBtnProgressLayout.applyMargins(start = R.dimen.size_8)

        binding.popupInfoEmergencyBtnCountText.setTextSizeRes(R.dimen.size_14)
    }

    override fun checkVisibility(){
        // Drive and safety view states show the popup unless it was closed; every other state
        // hides it regardless of the flag.
        val viewState = NaviStateHolder.naviViewState
        when (viewState) {
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveTouch, KNNaviViewState.DriveHighwayMode -> {
                if(!userClose) {
                    visibility = View.VISIBLE
                }
                else {
                    visibility = View.GONE
                }
            }
            KNNaviViewState.SafetyNormal, KNNaviViewState.SafetyTouch -> {
                if(!userClose) {
                    visibility = View.VISIBLE
                }
                else {
                    visibility = View.GONE
                }
            }
            else -> visibility = View.GONE
        }
        // The delegate is told the result on every call, even when visibility did not change.
        delegate?.popupInfoSubViewDidChangedVisibility(this, visibility == View.VISIBLE)
    }

    fun updateContent() {
        // Non-on-sight data and null data both lead to the close countdown.
        if(eData != null) {
            if (eData!!.state == KNCitsState.KNCitsState_OnSight) {
                // Distance is the difference between the two distFromS values, clamped at zero:
                // 1200 and 1000 give 200, while 900 and 1000 give 0.
                var remainDistM = curLocation!!.distFromS - eData!!.location.distFromS
                if(remainDistM <= 0){
                    remainDistM = 0
                }

                binding.popupInfoEmergencyRemainDist.text = String.format(Locale.getDefault(), "%dm 뒤에서 접근 중", remainDistM)
                // Takes the part after the first space and keeps its first two colon fields, so
                // "<day> 14:05:30" becomes "14:05".
                val timeParts = eData!!.updateTime?.split(" ")?.get(1)?.split(":")
                val updateTime = timeParts?.get(0) + ":" + timeParts?.get(1)
                binding.popupInfoEmergencyTime.text = String.format(Locale.getDefault(), "발생시간 %s 경", updateTime)

                // Hides the countdown ring while the vehicle is still approaching.
                binding.popupInfoEmergencyBtnProgressLayout.visibility = View.GONE
            }
            else {
                if(!closeRun) {
                    // starts the close countdown
                    closeRun = true
                    handler.sendEmptyMessage(6432184)
                }
            }
        }
        else {
            if(!closeRun) {
                closeRun = true
                handler.sendEmptyMessage(6432184)
            }
        }
        // Visibility is re-checked after every content update, including the paths that only start
        // the countdown.
        checkVisibility()
    }

    override fun layoutSubViews() {

    }

    override fun setViewState() {

    }

    override fun setComponentValue() {

    }
}
