/*
 * Shows a popup card for a gas station near the route and fills it from a KNPoiAroundData whenever
 * the poiAroundData property changes. The setter picks the icon, the self-service and car-wash
 * badges, the fuel label and the price from the vehicle fuel read from NaviStateHolder, then calls
 * checkVisibility. checkVisibility shows the card only in drive or safety view states while data
 * is set, and reports the result to the delegate. Both buttons, wired in initialize, end by
 * clearing poiAroundData, which hides the card, and onDensityChanged reapplies sizes and margins
 * from dimension resources.
 */
package com.brisavik.knsdk.popupinfo

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.brisavik.knsdk.KNCarFuel
import com.brisavik.knsdk.R
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.ui.databinding.PopupInfoGasStationBinding
import com.brisavik.knsdk.livedata.PoiIconHelper
import com.brisavik.knsdk.livedata.TextBinder
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentPopupInfoSubViewDelegate
import com.brisavik.knsdk.ui.component.KNComponentView
import com.brisavik.knsdk.ui.view.KNNaviViewState

class GasStationPopupView : KNComponentView {
    /**
     * Delegates with null attributes and style 0, so this path also reaches the inflation below.
     */
    constructor(context: Context) : this(context, null, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val inflater = LayoutInflater.from(context)
        // binding has no initializer, so every constructor must reach this assignment; attaching
        // to this view makes the layout's children its own children.
        binding = PopupInfoGasStationBinding.inflate(inflater, this, true)
    }

    private val binding: PopupInfoGasStationBinding
    var delegate: KNComponentPopupInfoSubViewDelegate? = null

    var poiAroundData: KNPoiAroundData? = null
        set(value) {
            // Rebinding happens only when the new value differs by equals, so assigning the same
            // data again neither redraws nor notifies the delegate.
            if (field != value) {
                field = value

                // A null value skips all binding, so the views keep their previous contents and
                // only checkVisibility below hides the card.
                value?.let { it ->
                    // 아이콘.
                    binding.icon.setImageResource(
                        it.oilPrice?.let { oilPrice ->
                            PoiIconHelper.getOilPriceIconRes(oilPrice)
                        } ?: getDefaultOilPlaceRes()
                    )

                    // 텍스트.
                    TextBinder.bindText(binding.title, it.name)
                    TextBinder.bindDistance(binding.dist, it.distance)

                    binding.selfIcon.run {
                        it.oilPrice?.let {
                            // The badge shows only when the flag is exactly true; a null flag or a
                            // missing oilPrice hides it.
                            visibility = if (it.self == true) View.VISIBLE else View.GONE
                        } ?: kotlin.run {
                            visibility = View.GONE
                        }
                    }
                    binding.washIcon.run {
                        it.oilPrice?.let {
                            visibility = if (it.carWash == true) View.VISIBLE else View.GONE
                        } ?: kotlin.run {
                            visibility = View.GONE
                        }
                    }

                    binding.oilType.run {
                        it.oilPrice?.let { oilPrice ->
                            val price = when (NaviStateHolder.carFuel.value) {
                                KNCarFuel.KNCarFuel_Gasoline -> oilPrice.priceG
                                KNCarFuel.KNCarFuel_Premium_Gasoline -> oilPrice.priceP
                                KNCarFuel.KNCarFuel_Diesel -> oilPrice.priceD
                                KNCarFuel.KNCarFuel_LPG -> oilPrice.priceL
                                else -> 0
                            }

                            // A price of zero or less counts as no price, so the label is hidden
                            // rather than shown for a fuel that the station does not sell.
                            if (price > 0) {
                                val fuelType = when (NaviStateHolder.carFuel.value) {
                                    KNCarFuel.KNCarFuel_Gasoline -> context.getString(R.string.kn_around_fuel_gasolin)
                                    KNCarFuel.KNCarFuel_Premium_Gasoline -> context.getString(R.string.kn_around_fuel_premium)
                                    KNCarFuel.KNCarFuel_Diesel -> context.getString(R.string.kn_around_fuel_disel)
                                    KNCarFuel.KNCarFuel_LPG -> context.getString(R.string.kn_around_fuel_lpg)
                                    else -> ""
                                }

                                // The label appears only when a positive price and a matching fuel
                                // name were both found from the same fuel setting.
                                if (fuelType.isNotEmpty()) {
                                    visibility = View.VISIBLE
                                    text = fuelType
                                } else {
                                    visibility = View.GONE
                                }
                            } else {
                                visibility = View.GONE
                            }
                        } ?: kotlin.run {
                            visibility = View.GONE
                        }
                    }

                    // The price text uses the same fuel setting as the label above, so the two
                    // stay consistent for one binding.
                    TextBinder.bindOilPrice(binding.oilPrice, it.oilPrice, NaviStateHolder.carFuel.value)

                    binding.address.run {
                        // Prefers the road-name address and falls back to addr when rnaddr is null
                        // or empty.
                        text = if (!it.rnaddr.isNullOrEmpty()) {
                            it.rnaddr
                        } else {
                            it.addr
                        }
                    }
                }

                // Runs after every change, including a change to null, so clearing the data is
                // enough to hide the card.
                checkVisibility()
            }
        }

    override fun layoutSubViews() {
    }

    override fun setComponentValue() {
    }

    override fun checkVisibility() {
        // Visible only in the five drive and safety states and only while data is set; all other
        // view states hide the card.
        visibility = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal,
            KNNaviViewState.DriveTouch,
            KNNaviViewState.DriveHighwayMode,
            KNNaviViewState.SafetyNormal,
            KNNaviViewState.SafetyTouch -> {
                poiAroundData?.let {
                    View.VISIBLE
                } ?: View.GONE
            }

            else -> {
                View.GONE
            }
        }

        // The delegate is notified on every call, even when visibility did not change.
        delegate?.popupInfoSubViewDidChangedVisibility(
            this,
            visibility == View.VISIBLE
        )
    }

    override fun initialize() {
        binding.apply {
            btnAddVia.apply {
                // The label is chosen once per initialize call; a later view-state change does not
                // update it unless initialize runs again.
                text = when (NaviStateHolder.naviViewState) {
                    KNNaviViewState.SafetyNormal, KNNaviViewState.SafetyTouch -> {
                        context.getString(R.string.aroundinfo_navigate_goal)
                    }

                    else -> {
                        context.getString(R.string.aroundinfo_navigate_via)
                    }
                }
            }

            btnAddVia.setOnClickListener {
                onActionButtonClick(it)
            }

            btnClose.setOnClickListener {
                onCloseButtonClick(it)
            }
        }
    }

    override fun setViewState() {
    }

    override fun setDarkMode() {

    }

    /**
     * Reapplies every child's size, margin and text size from dimension resources so that the
     * layout follows the current density.
     */
    override fun onDensityChanged() {
        binding.apply {
            icon.setSizeDimens(width = R.dimen.size_24, height = R.dimen.size_24)
            icon.applyMargins(start = R.dimen.size_16, top = R.dimen.size_20)

            title.applyMargins(start = R.dimen.size_8, end = R.dimen.size_16)
            title.setTextSizeRes(R.dimen.size_18)

            dist.applyMargins(top = R.dimen.size_6)
            dist.setTextSizeRes(R.dimen.size_19)

            selfIcon.setSizeDimens(width = R.dimen.size_32, height = R.dimen.size_18)
            selfIcon.applyMargins(start = R.dimen.size_7)

            washIcon.setSizeDimens(width = R.dimen.size_40, height = R.dimen.size_18)
            washIcon.applyMargins(start = R.dimen.size_4)

            address.applyMargins(top = R.dimen.size_5)
            address.setTextSizeRes(R.dimen.size_13)

            oilType.applyMargins(top = R.dimen.size_20)
            oilType.setTextSizeRes(R.dimen.size_15)

            oilPrice.applyMargins(start = R.dimen.size_3)
            oilPrice.setTextSizeRes(R.dimen.size_15)

            btnConstraintLayout.setSizeDimens(height = R.dimen.size_48)
            btnAddVia.applyMargins(top = R.dimen.size_0_5)
            btnAddVia.setTextSizeRes(R.dimen.size_18)

            btnClose.applyMargins(start = R.dimen.size_0_5, top = R.dimen.size_0_5)
            btnClose.setTextSizeRes(R.dimen.size_18)
        }
    }

    override fun setStatusBarHeight() {
    }

    private fun onActionButtonClick(v: View) {
        // Expects poiAroundData to be set when the button is pressed. Safety states hand the POI
        // over as a goal, while every other state adds it as a via point with 6.
        when(NaviStateHolder.naviViewState) {
            KNNaviViewState.SafetyNormal,
            KNNaviViewState.SafetyTouch -> {
                delegate?.popupInfoSubViewWillGoToGoal(poiAroundData!!.toKNPOI())
            }

            else -> {
                delegate?.popupInfoSubViewWillAddVia(poiAroundData!!, 6)
            }
        }

        // Clearing after the delegate call hides the card through the setter and checkVisibility.
        poiAroundData = null
    }

    private fun onCloseButtonClick(v: View) {
        // Closing only clears the data; the setter then hides the card and notifies the delegate.
        poiAroundData = null
    }

    private fun getDefaultOilPlaceRes(): Int {
        val carFuel = NaviStateHolder.carFuel.value
        // Only LPG gets its own icon; gasoline, premium, diesel and any unknown fuel fall back to
        // the oil icon.
        return when (carFuel) {
            KNCarFuel.KNCarFuel_LPG -> {
                R.drawable.ic_popup_lpg
            }

            KNCarFuel.KNCarFuel_Gasoline,
            KNCarFuel.KNCarFuel_Premium_Gasoline,
            KNCarFuel.KNCarFuel_Diesel -> {
                R.drawable.ic_popup_oil
            }

            else -> {
                R.drawable.ic_popup_oil
            }
        }
    }
}
