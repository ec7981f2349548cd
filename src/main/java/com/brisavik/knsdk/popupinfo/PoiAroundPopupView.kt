/*
 * Shows a nearby point of interest as a popup card with its name, distance, address and phone
 * number, plus one button to route to it and one to dismiss it. Assigning poiAroundData fills the
 * text views and then re-checks visibility, which also depends on the navigation view state in
 * NaviStateHolder. initialize must run before the buttons work, because it sets the action label
 * and attaches both click listeners. Both buttons clear poiAroundData, so the card hides itself
 * and reports the change to the delegate through checkVisibility.
 */
package com.brisavik.knsdk.popupinfo

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.brisavik.knsdk.R
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.ui.databinding.PopupInfoFoodBinding
import com.brisavik.knsdk.livedata.TextBinder
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentPopupInfoSubViewDelegate
import com.brisavik.knsdk.ui.component.KNComponentView
import com.brisavik.knsdk.ui.view.KNNaviViewState

class PoiAroundPopupView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : KNComponentView(ctx, attrs, defStyle) {

    private val binding: PopupInfoFoodBinding = PopupInfoFoodBinding.inflate(
        LayoutInflater.from(ctx), this, true
    )

    var delegate: KNComponentPopupInfoSubViewDelegate? = null
    var poiAroundData: KNPoiAroundData? = null
        set(value) {
            // Assigning an equal value does nothing, so text updates, visibility checks and
            // delegate callbacks happen only on a real change.
            if (field != value) {
                field = value

                // On null the text views keep their old contents; only checkVisibility runs, and
                // it hides the card.
                value?.let {
                    TextBinder.setText(binding.popupInfoFoodTitle, it.name)
                    TextBinder.setDistanceText(binding.popupInfoFoodDist, it.distance)
                    // The rnaddr address is shown when it is non-empty; otherwise addr is used.
                    binding.popupInfoFoodAddress.setText(
                        if (!TextUtils.isEmpty(it.rnaddr)) it.rnaddr else it.addr
                    )
                    binding.popupInfoFoodTel.setText(it.tel)
                }

                checkVisibility()
            }
        }

    override fun setViewState() {
    }

    override fun setComponentValue() {
    }

    override fun setStatusBarHeight() {
    }

    /**
     * Reads the icon size, margins and text sizes again from dimension resources, so the layout
     * follows a new screen density.
     */
    override fun onDensityChanged() {
        binding.popupInfoFoodIcon.setSizeDimens(R.dimen.size_24, R.dimen.size_24)

        binding.popupInfoFoodIcon.applyMargins(R.dimen.size_16, R.dimen.size_20)

        binding.popupInfoFoodTitle.applyMargins(left = R.dimen.size_8, right = R.dimen.size_16)
        binding.popupInfoFoodTitle.setTextSizeRes(R.dimen.size_18)

        binding.popupInfoFoodDist.applyMargins(top = R.dimen.size_6)
        binding.popupInfoFoodDist.setTextSizeRes(R.dimen.size_19)

        binding.popupInfoFoodAddress.applyMargins(top = R.dimen.size_5)
        binding.popupInfoFoodAddress.setTextSizeRes(R.dimen.size_13)

        binding.popupInfoFoodTel.applyMargins(top = R.dimen.size_20)
        binding.popupInfoFoodTel.setTextSizeRes(R.dimen.size_15)

        binding.popupInfoFoodBtnConstraintLayout.setSizeDimens(height = R.dimen.size_48)

        binding.popupInfoFoodBtnAddVia.applyMargins(top = R.dimen.size_0_5)
        binding.popupInfoFoodBtnAddVia.setTextSizeRes(R.dimen.size_18)

        binding.popupInfoFoodBtnClose.applyMargins(R.dimen.size_0_5, R.dimen.size_0_5)
        binding.popupInfoFoodBtnClose.setTextSizeRes(R.dimen.size_18)
    }

    override fun setDarkMode() {
    }

    override fun initialize() {
        // The label uses the same two safety states as onAddButtonClick, so the text matches what
        // a tap will do.
        val btnText = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.SafetyNormal, KNNaviViewState.SafetyTouch -> {
                context.getString(R.string.aroundinfo_navigate_goal)
            }

            else -> {
                context.getString(R.string.aroundinfo_navigate_via)
            }
        }

        binding.popupInfoFoodBtnAddVia.text = btnText

        binding.popupInfoFoodBtnAddVia.setOnClickListener { v -> onAddButtonClick(v) }
        binding.popupInfoFoodBtnClose.setOnClickListener { v -> onCloseButtonClick(v) }
    }

    override fun layoutSubViews() {
    }

    private fun onAddButtonClick(view: View) {
        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.SafetyNormal, KNNaviViewState.SafetyTouch -> {
                // The card is visible only while poiAroundData is set, and the button can be
                // tapped only then.
                delegate?.popupInfoSubViewWillGoToGoal(poiAroundData!!.toKNPOI())
            }

            else -> {
                delegate?.popupInfoSubViewWillAddVia(
                    poiAroundData!!,
                    6
                )
            }
        }

        // The data is cleared after the delegate call, and the setter then hides the card.
        poiAroundData = null
    }

    private fun onCloseButtonClick(view: View) {
        poiAroundData = null
    }

    /**
     * The card is visible only in the two safety states and three drive states, and only while
     * data is set. For example, DriveTouch with data gives VISIBLE, while any other state gives
     * GONE even with data.
     */
    override fun checkVisibility() {
        val newVisibility: Int
        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.SafetyNormal, KNNaviViewState.SafetyTouch,
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveTouch,
            KNNaviViewState.DriveHighwayMode -> {
                newVisibility = if (poiAroundData != null) View.VISIBLE else View.GONE
            }

            else -> {
                newVisibility = View.GONE
            }
        }

        visibility = newVisibility
        // The delegate is notified on every call, even when the visibility did not change.
        delegate?.popupInfoSubViewDidChangedVisibility(this, visibility == View.VISIBLE)
    }
}
