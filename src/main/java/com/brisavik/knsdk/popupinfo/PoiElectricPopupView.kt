/*
 * Shows a popup card for a nearby electric-charging place. Assigning poiAroundData fills the icon,
 * name, distance, address and up to three charger rows, then calls checkVisibility, which shows
 * the card only when there is data and NaviStateHolder.naviViewState is a safety or drive state.
 * initialize sets the action button's label from that same navigation state and wires both
 * buttons. The action button hands the place to the delegate as a goal or a waypoint. Both buttons
 * then clear poiAroundData, which hides the card and reports the change. onDensityChanged
 * re-applies every size from dimension resources.
 */
package com.brisavik.knsdk.popupinfo

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import com.brisavik.knsdk.R
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.databinding.PopupInfoElectricBinding
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentPopupInfoSubViewDelegate
import com.brisavik.knsdk.ui.component.KNComponentView
import com.brisavik.knsdk.ui.data.KNElectricChargerStatus
import com.brisavik.knsdk.ui.view.KNNaviViewState
import com.brisavik.knsdk.livedata.getOilPriceIconRes
import com.brisavik.knsdk.livedata.setElectricChargerIcon
import com.brisavik.knsdk.livedata.setDistanceText
import com.brisavik.knsdk.livedata.setNameText

internal class PoiElectricPopupView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : KNComponentView(context, attrs, defStyleAttr) {
    /**
     * Receives the goal or waypoint request from the action button and every visibility result
     * from checkVisibility; while it is null, these notifications are dropped.
     */
    var delegate: KNComponentPopupInfoSubViewDelegate? = null

    /**
     * The two-argument inflate attaches the layout's views to this component during construction,
     * so every binding field is ready before initialize runs.
     */
    private val binding: PopupInfoElectricBinding =
            PopupInfoElectricBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Assigning an equal value does nothing. A new non-null value redraws the card. Any change,
     * including to null, ends in checkVisibility, so the card shows or hides to match.
     */
    var poiAroundData: KNPoiAroundData? = null
        set(value) {
            if (field != value) {
                field = value

                value?.also {
                    // If getOilPrice() is null, or getOilPriceIconRes gives null, the generic
                    // electric drawable is used instead.
                    binding.popupInfoElectricIcon.setImageResource(
                            it.oilPrice?.getOilPriceIconRes() ?: R.drawable.ic_popup_electric
                    )
                    binding.popupInfoElectricTitle.setNameText(it.name)
                    binding.popupInfoElectricDist.setDistanceText(it.distance)
                    // The getRnaddr address is preferred; TextUtils.isEmpty treats null and ""
                    // alike, so either one falls back to getAddr.
                    binding.popupInfoElectricAddress.text = if (!TextUtils.isEmpty(it.rnaddr)) {
                        it.rnaddr
                    } else {
                        it.addr
                    }

                    // If the place type or its connector list is null, no charger row is touched
                    // by this assignment.
                    it.placeType?.chargerConnector?.also {
                        binding.popupInfoElectricCharge1.visibility = View.GONE
                        binding.popupInfoElectricCharge2.visibility = View.GONE
                        binding.popupInfoElectricCharge3.visibility = View.GONE
                        // Each connector's status string maps to a KNElectricChargerStatus, and
                        // any other string becomes UNKNOWN. The connector then fills the row for
                        // its index, so a list of five connectors fills rows one to three and
                        // passes over indexes 3 and 4.
                        it.forEachIndexed { index, knPoiDetailChargerConnector ->
                            val chargerStatus = when (knPoiDetailChargerConnector.status) {
                                "canNot" -> KNElectricChargerStatus.CAN_NOT
                                "unused" -> KNElectricChargerStatus.UNUSED
                                "used" -> KNElectricChargerStatus.USED
                                else -> KNElectricChargerStatus.UNKNOWN
                            }
                            // Only the first three connectors have a row in the layout
                            when (index) {
                                0 -> {
                                    binding.popupInfoElectricCharge1.visibility = View.VISIBLE
                                    binding.popupInfoElectricCharge1Icon.setElectricChargerIcon(chargerStatus)
                                    binding.popupInfoElectricCharge1List.text = knPoiDetailChargerConnector.type
                                    // return@forEachIndexed only ends this lambda call and moves
                                    // on to the next connector; it does not stop the loop.
                                    return@forEachIndexed
                                }
                                1 -> {
                                    binding.popupInfoElectricCharge2.visibility = View.VISIBLE
                                    binding.popupInfoElectricCharge2Icon.setElectricChargerIcon(chargerStatus)
                                    binding.popupInfoElectricCharge2List.text = knPoiDetailChargerConnector.type
                                    return@forEachIndexed
                                }
                                2 -> {
                                    binding.popupInfoElectricCharge3.visibility = View.VISIBLE
                                    binding.popupInfoElectricCharge3Icon.setElectricChargerIcon(chargerStatus)
                                    binding.popupInfoElectricCharge3List.text = knPoiDetailChargerConnector.type
                                }
                                else -> {
                                    return@forEachIndexed
                                }
                            }
                        }
                    }
                }
                // Runs on every change of the data, so clearing it both hides the card and informs
                // the delegate.
                checkVisibility()
            }
        }

    /**
     * Every child's size, margins and text size are re-read from dimension resources, so a density
     * change rescales the whole card. The three charger rows follow one pattern: the second and
     * third get top spacing from the row above, and the third also adds bottom spacing.
     */
    override fun onDensityChanged() {
        binding.popupInfoElectricIcon.apply {
            this.setSizeDimens(R.dimen.size_24, R.dimen.size_24)
            this.applyMargins(R.dimen.size_16, R.dimen.size_20)
        }

        binding.popupInfoElectricTitle.apply {
            this.applyMargins(R.dimen.size_8, end = R.dimen.size_16)
            this.setTextSizeRes(R.dimen.size_18)
        }

        binding.popupInfoElectricDist.apply {
            this.applyMargins(top = R.dimen.size_6)
            this.setTextSizeRes(R.dimen.size_19)
        }

        binding.popupInfoElectricAddress.apply {
            this.applyMargins(top = R.dimen.size_3)
            this.setTextSizeRes(R.dimen.size_13)
        }

        binding.popupInfoElectricCharge1.apply {
            this.applyMargins(end = R.dimen.size_16)

            binding.popupInfoElectricCharge1Icon.apply {
                this.setSizeDimens(R.dimen.size_34)
            }

            binding.popupInfoElectricCharge1List.apply {
                this.applyMargins(start = R.dimen.size_6)
                this.setTextSizeRes(R.dimen.size_13)
            }
        }

        binding.popupInfoElectricCharge2.apply {
            this.applyMargins(top = R.dimen.size_4, end = R.dimen.size_16)

            binding.popupInfoElectricCharge2Icon.apply {
                this.setSizeDimens(R.dimen.size_34)
            }

            binding.popupInfoElectricCharge2List.apply {
                this.applyMargins(start = R.dimen.size_6)
                this.setTextSizeRes(R.dimen.size_13)
            }
        }

        binding.popupInfoElectricCharge3.apply {
            this.applyMargins(top = R.dimen.size_4, end = R.dimen.size_16, bottom = R.dimen.size_7)

            binding.popupInfoElectricCharge3Icon.apply {
                this.setSizeDimens(R.dimen.size_34)
            }

            binding.popupInfoElectricCharge3List.apply {
                this.applyMargins(start = R.dimen.size_6)
                this.setTextSizeRes(R.dimen.size_13)
            }
        }

        binding.popupInfoElectricBtnConstraintLayout.apply {
            this.setSizeDimens(height = R.dimen.size_48)

            binding.popupInfoElectricBtnAddVia.apply {
                this.applyMargins(top = R.dimen.size_0_5)
                this.setTextSizeRes(R.dimen.size_18)
            }
            binding.popupInfoElectricBtnClose.apply {
                this.applyMargins(start = R.dimen.size_0_5, top = R.dimen.size_0_5)
                this.setTextSizeRes(R.dimen.size_18)
            }
        }
    }

    /**
     * These component hooks do no work for this view. Its content comes only from the
     * poiAroundData setter, and its visibility only from checkVisibility.
     */
    override fun layoutSubViews() {
    }

    override fun setComponentValue() {
    }

    override fun setStatusBarHeight() {
    }

    override fun setDarkMode() {
    }

    override fun setViewState() {
    }

    private fun onAddViaButtonClick(view: View) {
        // In the safety states the place is sent as the goal; in every other state it is added as
        // a waypoint. This matches the label that initialize chose.
        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.SafetyNormal,
            KNNaviViewState.SafetyTouch -> {
                delegate?.popupInfoSubViewWillGoToGoal(poiAroundData!!.toKNPOI())
            }
            else -> {
                delegate?.popupInfoSubViewWillAddVia(
                        poiAroundData!!,
                        6
                )
            }
        }

        // Clearing the data after handing it over hides the card through the setter.
        poiAroundData = null
    }

    private fun onCloseButtonClick(view: View) {
        // Closing only clears the data; the setter then hides the card and reports the change to
        // the delegate.
        poiAroundData = null
    }

    override fun checkVisibility() {
        // Only the safety and drive states can show the card, and only when there is data. Every
        // other state hides it, even while data is set.
        visibility = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.SafetyNormal,
            KNNaviViewState.SafetyTouch,
            KNNaviViewState.DriveNormal,
            KNNaviViewState.DriveTouch,
            KNNaviViewState.DriveHighwayMode -> {
                if (poiAroundData != null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            else -> View.GONE
        }

        // The delegate hears the result on every call, even when the visibility did not change.
        delegate?.popupInfoSubViewDidChangedVisibility(this, this.visibility == View.VISIBLE)
    }

    override fun initialize() {
        // The label is chosen from the navigation state at initialization, and nothing in this
        // class changes it again.
        binding.popupInfoElectricBtnAddVia.text = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.SafetyNormal,
            KNNaviViewState.SafetyTouch -> {
                context.getString(R.string.aroundinfo_navigate_goal)
            }
            else -> {
                context.getString(R.string.aroundinfo_navigate_via)
            }
        }
        binding.popupInfoElectricBtnAddVia.setOnClickListener(::onAddViaButtonClick)
        binding.popupInfoElectricBtnClose.setOnClickListener(::onCloseButtonClick)
    }
}
