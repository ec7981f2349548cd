/*
 * Shows a nearby convenience place (name, distance, address) as a popup card and lets the user
 * send it to navigation or dismiss it. Assigning poiAroundData fills the labels and calls
 * checkVisibility, which shows the card only in the listed navigation view states and reports each
 * visibility result to the delegate. Both buttons end by setting poiAroundData to null, which
 * hides the card through the same setter path. The action button's label is fixed in initialize,
 * but the click handler reads the navigation state again when it is pressed.
 */
package com.brisavik.knsdk.popupinfo

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.brisavik.knsdk.R
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.ui.databinding.PopupInfoConvenienceBinding
import com.brisavik.knsdk.livedata.TextBinder
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentPopupInfoSubViewDelegate
import com.brisavik.knsdk.ui.component.KNComponentView
import com.brisavik.knsdk.ui.view.KNNaviViewState

internal class PopupInfoConvenienceView : KNComponentView {
    private val binding: PopupInfoConvenienceBinding = PopupInfoConvenienceBinding
        .inflate(LayoutInflater.from(context), this, true)
    /**
     * Assigning the current value again does nothing. Assigning null skips the label update, so
     * the old text stays, but checkVisibility still runs and hides the card.
     */
    var poiAroundData: KNPoiAroundData? = null
        set(poiData) {
            if (field != poiData) {
                field = poiData
                if (poiData != null) {
                    binding.popupInfoConvenienceTitle.also { TextBinder.bind(it, poiData.name) }
                    binding.popupInfoConvenienceDist.also { TextBinder.bind(it, poiData.distance) }
                    binding.popupInfoConvenienceAddress.apply {
                        // The rnaddr value is used when it is non-empty, and addr otherwise. For
                        // example, an empty rnaddr with addr "A" shows "A".
                        text = if (!TextUtils.isEmpty(poiData.rnaddr)) poiData.rnaddr else poiData.addr
                    }
                }
                // This runs for null as well, so clearing the data is what hides the card.
                checkVisibility()
            }
        }
    var delegate: KNComponentPopupInfoSubViewDelegate? = null

    constructor(
        context: Context
    ) : this(context, null, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    /**
     * The label is chosen once, from the state at this moment. The goal text is used in the Safety
     * states and the via text in every other state. A later state change does not relabel the
     * button.
     */
    internal override fun initialize() {
        binding.popupInfoConvenienceBtnAddVia.apply {
            text = context.getString(when (NaviStateHolder.naviViewState) {
                KNNaviViewState.SafetyNormal, KNNaviViewState.SafetyTouch -> R.string.aroundinfo_navigate_goal
                else -> R.string.aroundinfo_navigate_via
            })
            setOnClickListener { onPopupActionClick(this@PopupInfoConvenienceView, it) }
        }

        binding.popupInfoConvenienceBtnClose.apply {
            setOnClickListener { onPopupCloseClick(this@PopupInfoConvenienceView, it) }
        }
    }

    /**
     * These component hooks are intentionally empty for this view.
     */
    internal override fun setDarkMode() {}
    internal override fun setStatusBarHeight() {}
    internal override fun layoutSubViews() {}
    internal override fun setViewState() {}
    internal override fun setComponentValue() {}

    /**
     * Reapplies each child's size, margins and text size from dimension resources, so the layout
     * follows the current density.
     */
    internal override fun onDensityChanged() {
        binding.popupInfoConvenienceIcon.also {
            it.setSizeDimens(R.dimen.size_24, R.dimen.size_24)
            it.applyMargins(R.dimen.size_16, R.dimen.size_20)
        }

        binding.popupInfoConvenienceTitle.also {
            it.applyMargins(left = R.dimen.size_8, right = R.dimen.size_16)
            it.setTextSizeRes(R.dimen.size_18)
        }

        binding.popupInfoConvenienceDist.also {
            it.applyMargins(top = R.dimen.size_6)
            it.setTextSizeRes(R.dimen.size_19)
        }

        binding.popupInfoConvenienceAddress.also {
            it.applyMargins(top = R.dimen.size_3)
            it.setTextSizeRes(R.dimen.size_13)
        }

        binding.popupInfoConvenienceBtnConstraintLayout.also {
            it.setSizeDimens(height = R.dimen.size_48)
        }

        binding.popupInfoConvenienceBtnAddVia.also {
            it.applyMargins(top = R.dimen.size_0_5)
            it.setTextSizeRes(R.dimen.size_18)
        }

        binding.popupInfoConvenienceBtnClose.also {
            it.applyMargins(R.dimen.size_0_5, R.dimen.size_0_5)
            it.setTextSizeRes(R.dimen.size_18)
        }
    }

    /**
     * The card is VISIBLE only when the state is one of the five listed and poiAroundData is set.
     * In all other cases it is GONE.
     */
    override fun checkVisibility() {
        visibility = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.SafetyNormal, KNNaviViewState.SafetyTouch,
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveTouch,
            KNNaviViewState.DriveHighwayMode -> {
                if (poiAroundData == null) View.GONE else View.VISIBLE
            }
            else -> View.GONE
        }
        // The delegate is notified on every call, even when the visibility did not change.
        delegate.also { it?.popupInfoSubViewDidChangedVisibility(this, visibility == View.VISIBLE) }
    }

    /**
     * The action depends on the state at click time. In the Safety states the delegate receives
     * the data as a KNPOI goal. Otherwise it receives the raw data and 6 as a via.
     */
    private fun onPopupActionClick(popupView: PopupInfoConvenienceView, view: View) {
        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.SafetyNormal, KNNaviViewState.SafetyTouch -> {
                popupView.delegate.also {
                    it?.popupInfoSubViewWillGoToGoal(popupView.poiAroundData!!.toKNPOI())
                }
            }
            else -> {
                popupView.delegate.also {
                    it?.popupInfoSubViewWillAddVia(
                        popupView.poiAroundData!!,
                        6
                    )
                }
            }
        }
        // The data is cleared only after the delegate call, because that call reads it. Clearing
        // it hides the card and notifies the delegate again.
        popupView.poiAroundData = null
    }

    /**
     * Closing only clears the data. The setter then hides the card and notifies the delegate.
     */
    private fun onPopupCloseClick(popupView: PopupInfoConvenienceView, view: View) {
        popupView.poiAroundData = null
    }
}
