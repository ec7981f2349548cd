/*
 * Shows a road event popup. Setting roadEvent fills the icon, title, description, times and logo
 * through the binder helpers, then recomputes visibility. Visibility depends on the navigation
 * view state and on whether an event is set, and every check is reported to the delegate. The
 * close button clears roadEvent through its setter, so closing takes the same refresh path as new
 * data. A later non-null event shows the popup again.
 */
package com.brisavik.knsdk.popupinfo

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.PopupInfoYugoBinding
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNRoadEvent
import com.brisavik.knsdk.livedata.ImageViewBinder
import com.brisavik.knsdk.livedata.TextBinder
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentPopupInfoSubViewDelegate
import com.brisavik.knsdk.ui.component.KNComponentView
import com.brisavik.knsdk.ui.view.KNNaviViewState
import java.text.SimpleDateFormat
import java.util.Locale

class PopupInfoYugoView : KNComponentView {

    // Constructor
    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        binding = PopupInfoYugoBinding.inflate(LayoutInflater.from(context), this, true)
    }

    // Public Variables
    var delegate: KNComponentPopupInfoSubViewDelegate? = null
    var roadEvent: KNRoadEvent? = null
        set(value) {
            // Equality is checked with equals, so assigning an equal event does no refresh and
            // sends no delegate call.
            if (field != value) {
                field = value
                updateContent()
            }
        }

    // Private Variables
    private var timeText: String? = null
    internal val binding: PopupInfoYugoBinding

    internal fun getTimeText(): String? = timeText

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
        // Setting the property runs the setter, then updateContent, then checkVisibility, so the
        // view goes GONE and the delegate is told.
        binding.yugoInfoBtnClose.setOnClickListener {
            roadEvent = null
        }
        // The root view and the close button container each get their own accessibility delegate.
        // The root's delegate receives this view.
        binding.yugoInfoRoot.accessibilityDelegate = PopupInfoAccessibilityDelegate(this)
        ViewCompat.setAccessibilityDelegate(binding.yugoInfoBtnConstraintLayout, ViewAccessibilityDelegate())
    }

    // Internal Function - Data
    override fun onDensityChanged() {
        // Re-applies dimension resources to the icon, texts, logo and close button so their sizes
        // follow the current density.
        binding.yugoInfoIcon.setSizeDimens(R.dimen.size_24, R.dimen.size_24)
        binding.yugoInfoIcon.applyMargins(R.dimen.size_16, R.dimen.size_20,null, null, null,null)

        binding.yugoInfoTitle.applyMargins(R.dimen.size_8, null,R.dimen.size_16, null, null,null)
        binding.yugoInfoTitle.setTextSizeRes(R.dimen.size_18)

        binding.yugoInfoDescription.applyMargins(null, R.dimen.size_8,null, null, null,null)
        binding.yugoInfoDescription.setTextSizeRes(R.dimen.size_15)

        binding.yugoInfoStartTime.applyMargins(null, R.dimen.size_8,null, null, null,null)
        binding.yugoInfoStartTime.setTextSizeRes(R.dimen.size_13)

        binding.yugoInfoEndTime.applyMargins(null, R.dimen.size_3,null, null, null,null)
        binding.yugoInfoEndTime.setTextSizeRes(R.dimen.size_13)

        binding.yugoInfoPoweredByLogo.setSizeDimens(R.dimen.size_50, null)
        binding.yugoInfoPoweredByLogo.applyMargins(R.dimen.size_4, null,null, null, null,null)

        binding.yugoInfoBtnConstraintLayout.setSizeDimens(null, R.dimen.size_48)
        binding.yugoInfoBtnClose.applyMargins(null, R.dimen.size_0_5,null, null, null,null)
        binding.yugoInfoBtnClose.setTextSizeRes(R.dimen.size_18)
    }

    fun updateContent() {
        // Cleared first so that a null event leaves no earlier time string behind.
        timeText = null

        // With no event, the bound views keep their previous content and are only hidden.
        roadEvent?.let { evt ->
            ImageViewBinder.setYugoIcon(binding.yugoInfoIcon, evt.code)
            TextBinder.bindText(binding.yugoInfoTitle, evt.title)
            TextBinder.bindText(binding.yugoInfoDescription, evt.desc)
            TextBinder.bindStartTime(binding.yugoInfoStartTime, evt.startTime)
            TextBinder.bindEndTime(binding.yugoInfoEndTime, evt.endTime)
            ImageViewBinder.setElectricChargerIcon(binding.yugoInfoPoweredByLogo, evt.icon)

            timeText = SimpleDateFormat("yy년 MM월 dd일 HH시 mm분", Locale.getDefault()).format(evt.startTime.time) + SimpleDateFormat("\n yy년 MM월 dd일 HH시 mm분", Locale.getDefault()).format(evt.endTime.time)
        }

        checkVisibility()
    }

    override fun checkVisibility() {
        // The visible states differ from the accident popup. Full-route and section views are
        // included, and the Safety states are not.
        visibility = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal,
            KNNaviViewState.DriveTouch,
            KNNaviViewState.DriveHighwayMode,
            KNNaviViewState.DriveFullRoute,
            KNNaviViewState.DriveSection -> {
                if (roadEvent != null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            else -> View.GONE
        }
        // The delegate is notified on every check, using the visibility just assigned.
        delegate?.popupInfoSubViewDidChangedVisibility(this, isVisible)
    }
}
