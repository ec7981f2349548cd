/*
 * Shows an accident alert popup in the navigation UI. Assigning eData stores the accident, plays
 * its voice announcement the first time data arrives, and calls updateContent. updateContent fills
 * the title, road name and time texts, then ends in checkVisibility. checkVisibility picks VISIBLE
 * or GONE from the navigation view state, the data and userClose, and reports the result to the
 * delegate. The close button sets userClose, which hides the popup and makes the setter ignore
 * every later value.
 */
package com.brisavik.knsdk.popupinfo

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.isVisible
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.soundplayer.KNSoundPlayer
import com.brisavik.knsdk.ui.databinding.PopupInfoAccidentBinding
import com.brisavik.knsdk.guidance.knguidance.citsguide.objects.KNCits_Accident
import com.brisavik.knsdk.guidance.knsoundcontainer.KNVoiceGenderType
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentPopupInfoSubViewDelegate
import com.brisavik.knsdk.ui.component.KNComponentView
import com.brisavik.knsdk.ui.view.KNNaviViewState
import java.util.Locale

class PopupInfoAccidentView : KNComponentView {

    // Constructor
    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        binding = PopupInfoAccidentBinding.inflate(LayoutInflater.from(context), this, true)
    }

    // Public Variables
    var delegate: KNComponentPopupInfoSubViewDelegate? = null

    // Private Variables
    private val binding: PopupInfoAccidentBinding

    /**
     * Set by the close button. While it is true, the eData setter returns early and
     * checkVisibility keeps the view GONE. Nothing in this class sets it back to false.
     */
    var userClose = false
    /**
     * Guards the voice announcement so it plays once. Nothing in this class clears it, so a later
     * change from null to data plays no sound.
     */
    var voiceChk = false

    var eData: KNCits_Accident? = null
        set(value) {
            // After a user close, eData keeps its last value, and neither text nor visibility is
            // refreshed here.
            if (userClose) return

            // Sound plays only when eData changes from null to an accident and no announcement has
            // played yet.
            if (field == null && value != null && !voiceChk) {
                userClose = false
                voiceChk = true
                // A Man gender type picks voiceMan. Any other type, including a null guidance or
                // sound container, falls back to voiceWoman.
                val voice = when (KNSDK.sharedGuidance()?.sndContainer?.genderType) {
                    KNVoiceGenderType.KNVoiceGenderType_Man -> {
                        value.voiceMan
                    }
                    else -> {
                        value.voiceWoman
                    }
                }
                // The player is prepared asynchronously from the voice string, parsed as a URI,
                // and passed to KNSoundPlayer once ready. A source that cannot be opened plays nothing.
                if (!TextUtils.isEmpty(voice)) {
                    val player = MediaPlayer()
                    try {
                        player.setDataSource(context, Uri.parse(voice))
                        player.setOnErrorListener { mp, _, _ ->
                            mp.release()
                            true
                        }
                        player.setOnPreparedListener { mp ->
                            mp.setOnErrorListener(null)
                            KNSoundPlayer.play(arrayListOf(mp), true, { arrayListOf(MediaPlayer()) }, null)
                        }
                        player.prepareAsync()
                    } catch (e: Exception) {
                        player.release()
                    }
                }
            }
            // The value is stored first so that updateContent and checkVisibility read the new
            // data. Assigning null hides the view but leaves the old texts in place.
            field = value
            updateContent()
        }

    override fun setDarkMode() {
    }

    override fun setStatusBarHeight() {
    }

    override fun setViewState() {
    }

    // Internal Function - View
    override fun layoutSubViews() {
    }

    override fun setComponentValue() {
    }

    override fun initialize() {
        // Marks the popup closed and re-evaluates visibility at once, so it hides without waiting
        // for new data.
        binding.popupInfoAccidentBtn.setOnClickListener {
            userClose = true
            checkVisibility()
        }
    }

    // Internal Function - Data
    override fun onDensityChanged() {
        // Re-applies the dimension resources to every child so margins, icon size and text sizes
        // follow the current density.
        binding.topLayout.applyMargins(null, R.dimen.size_22,null, null, null,null)

        binding.popupInfoAccidentIcon.setSizeDimens(R.dimen.size_24, R.dimen.size_24)
        binding.popupInfoAccidentIcon.applyMargins(R.dimen.size_17, null,null, null, null,null)

        binding.popupInfoAccidentTitle.applyMargins(R.dimen.size_9, null,R.dimen.size_17, null, null,null)
        binding.popupInfoAccidentTitle.setTextSizeRes(R.dimen.size_18)

        binding.popupInfoAccidentAddr.applyMargins(null, R.dimen.size_13,R.dimen.size_16, null, null,null)
        binding.popupInfoAccidentAddr.setTextSizeRes(R.dimen.size_16)

        binding.popupInfoAccidentTime.applyMargins(null, R.dimen.size_8,null, null, null,R.dimen.size_50)
        binding.popupInfoAccidentTime.setTextSizeRes(R.dimen.size_16)

        binding.popupInfoAccidentBtnConstraintLayout.setSizeDimens(null, R.dimen.size_48)
        binding.popupInfoAccidentBtnClose.applyMargins(R.dimen.size_0_5, R.dimen.size_0_5,null, null, null,null)
        binding.popupInfoAccidentBtnClose.setTextSizeRes(R.dimen.size_16)
    }

    override fun checkVisibility() {
        // The popup can show only in the three Drive states and the two Safety states. It also
        // needs data present and no user close.
        visibility = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal,
            KNNaviViewState.DriveTouch,
            KNNaviViewState.DriveHighwayMode,
            KNNaviViewState.SafetyNormal,
            KNNaviViewState.SafetyTouch -> {
                if (eData != null && userClose == false) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            else -> View.GONE
        }

        // The delegate is called on every check, even when visibility did not change.
        delegate?.popupInfoSubViewDidChangedVisibility(this, isVisible)
    }

    fun updateContent() {
        eData?.let {
            // For example, title "A" and text "B" produce "[A] B".
            binding.popupInfoAccidentTitle.text = String.format(Locale.getDefault(), "[%s] %s", it.title, it.text)
            binding.popupInfoAccidentAddr.text = it.roadName

            // TextUtils.isEmpty treats null as empty. With start "10:00" only, the text is "10:00
            // ~". With end "12:00" only, it is "~ 12:00". With both, it is "10:00", a line break,
            // then "~ 12:00". With neither, the text is cleared.
            val timeText: String? = if (TextUtils.isEmpty(it.startTime) && TextUtils.isEmpty(it.endTime)) {
                null
            } else if (TextUtils.isEmpty(it.startTime)) {
                "~ ${it.endTime}"
            } else if (TextUtils.isEmpty(it.endTime)) {
                "${it.startTime} ~"
            } else "${it.startTime}" + "\n" + "~ ${it.endTime}"

            binding.popupInfoAccidentTime.text = timeText
        }
        checkVisibility()
    }
}
