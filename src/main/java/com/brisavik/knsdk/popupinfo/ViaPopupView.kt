/*
 * Shows a popup for a single via point while driving, with its name, its address, and remove and
 * close buttons. Setting via fills the texts and re-runs checkVisibility. checkVisibility decides
 * from the shared NaviStateHolder state and reports the result to delegate. initialize must run to
 * wire the buttons. After that, remove notifies delegate, and both buttons clear via, which hides
 * the popup through the same setter.
 */
package com.brisavik.knsdk.popupinfo

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.objects.KNPOI
import com.brisavik.knsdk.ui.databinding.ViaPopupBinding
import com.brisavik.knsdk.livedata.TextBinder
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentPopupInfoSubViewDelegate
import com.brisavik.knsdk.ui.component.KNComponentView
import com.brisavik.knsdk.ui.view.KNNaviViewState

class ViaPopupView : KNComponentView {
    var via: KNPOI? = null
        set(via) {
            // Reassigning the same via does nothing: neither the texts nor the visibility are
            // touched.
            if (field != via) {
                field = via
                // A null via leaves the old name and address in place; only the visibility check
                // below hides them.
                if (via != null) {
                    TextBinder.bind(binding.popupInfoViaName, via.name)
                    binding.popupInfoViaAddress.text = via.address
                    val trip = KNSDK.sharedGuidance()?.trip
                    var isPassedVia = false
                    // A via counts as passed when it equals any entry of the current trip's passed
                    // vias. Without a guidance or a trip, the loop is skipped and the via is
                    // treated as not passed.
                    trip?.passedVias()?.forEach {
                        if (via == it) {
                            isPassedVia = true
                        }
                    }
                    // A via that was already passed cannot be removed
                    if (isPassedVia) {
                        binding.popupInfoViaBtnRemove.visibility = GONE
                    } else {
                        binding.popupInfoViaBtnRemove.visibility = VISIBLE
                    }
                }
                checkVisibility()
            }
        }
    var delegate: KNComponentPopupInfoSubViewDelegate? = null
    private val binding: ViaPopupBinding

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        binding = ViaPopupBinding.inflate(LayoutInflater.from(context), this, true)
    }

    override fun checkVisibility() {
        val bitmapCache = NaviStateHolder.bitmapCache
        // Shown only in driving states while a via is set and not hidden
        visibility = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal,
            KNNaviViewState.DriveTouch,
            KNNaviViewState.DriveHighwayMode,
            KNNaviViewState.DriveFullRoute,
            KNNaviViewState.DriveSection -> {
                if (via != null && !NaviStateHolder.viaHidden) VISIBLE else GONE
            }
            else -> {
                GONE
            }
        }
        // The delegate is told on every check, even when the visibility did not change.
        delegate?.popupInfoSubViewDidChangedVisibility(this, visibility == VISIBLE)
    }

    override fun setStatusBarHeight() {
    }

    override fun initialize() {
        binding.popupInfoViaBtnRemove.setOnClickListener { view -> this.onRemoveClick(view) }
        binding.popupInfoViaBtnClose.setOnClickListener { view -> this.onCloseClick(view) }
    }

    override fun setComponentValue() {
    }

    override fun layoutSubViews() {
    }

    override fun setDarkMode() {
    }

    override fun setViewState() {
    }

    /**
     * Re-applies the icon, text and button sizes and margins from dimension resources so they
     * follow the current display density.
     */
    override fun onDensityChanged() {

        binding.popupInfoViaIcon.setSizeDimens(R.dimen.size_24, R.dimen.size_24)
        binding.popupInfoViaIcon.applyMargins(R.dimen.size_16, R.dimen.size_20)

        binding.popupInfoViaName.applyMargins(R.dimen.size_8, end = R.dimen.size_16)
        binding.popupInfoViaName.setTextSizeRes(R.dimen.size_18)

        binding.popupInfoViaAddress.applyMargins(bottom = R.dimen.size_8)
        binding.popupInfoViaAddress.setTextSizeRes(R.dimen.size_13)

        binding.popupInfoViaBtnConstraintLayout.setSizeDimens(height = R.dimen.size_48)
        binding.popupInfoViaBtnRemove.applyMargins(bottom = R.dimen.size_0_5)
        binding.popupInfoViaBtnRemove.setTextSizeRes(R.dimen.size_18)
        binding.popupInfoViaBtnClose.applyMargins(top = R.dimen.size_0_5, bottom = R.dimen.size_0_5)
        binding.popupInfoViaBtnClose.setTextSizeRes(R.dimen.size_18)
    }

    private fun onRemoveClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // The delegate must be notified before via is cleared, since it receives the via being
        // removed.
        delegate?.popupInfoSubViewWillRemoveVia(via!!)
        via = null
    }

    /**
     * Closing only clears via, hiding the popup without reporting a removal to delegate.
     */
    private fun onCloseClick(@Suppress("UNUSED_PARAMETER") view: View) {
        via = null
    }
}
