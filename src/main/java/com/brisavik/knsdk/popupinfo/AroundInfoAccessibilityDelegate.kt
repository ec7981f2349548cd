/*
 * Sets the spoken description of the recommendation popup from the page currently selected in a
 * RecommendInfoView. Each time an event is populated, it reads the global fuel type from
 * NaviStateHolder. For fuel cars it reads the name, distance, fuel type and that fuel's price. For
 * electric cars it reads only the name and distance. With no recommendations, it reads a fixed
 * no-result message that depends on the fuel type.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import com.brisavik.knsdk.KNCarFuel
import com.brisavik.knsdk.R
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.RecommendInfoView
import com.brisavik.knsdk.ui.utils.getRemainDist

class AroundInfoAccessibilityDelegate(private val component: RecommendInfoView) : View.AccessibilityDelegate() {
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)

        // A null or empty aroundInfoList falls through to the run block below, so the adapter is
        // only queried when items exist.
        component.aroundInfoList?.takeIf { it.isNotEmpty() }?.let {
            // selectedDot is used as the adapter position, so the dot index and the pager page are
            // expected to match.
            val item = component.pagerAdapter.getItem(component.selectedDot)

            // Every non-electric fuel type takes the fuel branch, including types with no mapping,
            // which read an empty fuel name and no price.
            when (NaviStateHolder.carFuel.value != KNCarFuel.KNCarFuel_Electric) {
                true -> {
                    // 현재 주유 타입
                    val fuelTypeStr = when (NaviStateHolder.carFuel.value) {
                        KNCarFuel.KNCarFuel_Gasoline -> component.context.getString(R.string.kn_around_fuel_gasolin)
                        KNCarFuel.KNCarFuel_Diesel -> component.context.getString(R.string.kn_around_fuel_disel)
                        KNCarFuel.KNCarFuel_LPG -> component.context.getString(R.string.kn_around_fuel_lpg)
                        KNCarFuel.KNCarFuel_Premium_Gasoline -> component.context.getString(R.string.kn_around_fuel_premium)
                        else -> ""
                    }

                    // 현재 주유 타입에 해당되는 유가종류와 가격
                    val oilPrice = when (NaviStateHolder.carFuel.value) {
                        // Picks the single price field that matches the fuel type. A missing
                        // oilPrice or price becomes null and leaves the last field empty, not a
                        // zero.
                        KNCarFuel.KNCarFuel_Gasoline -> item.oilPrice?.priceG
                        KNCarFuel.KNCarFuel_Diesel -> item.oilPrice?.priceD
                        KNCarFuel.KNCarFuel_LPG -> item.oilPrice?.priceL
                        KNCarFuel.KNCarFuel_Premium_Gasoline -> item.oilPrice?.priceP
                        else -> null
                    }

                    // 이름, 거리, 연료종류, 가격
                    val aroundInfoStr = String.format("경로상 추천, %s, %s, %s, %s",
                        item.name,
                        getRemainDist(item.distance).let { it.first + it.second },
                        fuelTypeStr,
                        if (oilPrice != null) "${oilPrice}원" else "")

                    // The distance is the two parts returned by getRemainDist joined with no
                    // separator.
                    host.contentDescription = aroundInfoStr
                }
                else -> {
                    // 이름, 거리
                    val aroundInfoStr = String.format(
                        "경로상 추천, %s, %s",
                        item.name,
                        getRemainDist(item.distance).let { it.first + it.second })

                    host.contentDescription = aroundInfoStr
                }
            }

        } ?: run {
            // 추천 주유소/충전소 정보가 없을 때
            host.contentDescription = when (NaviStateHolder.carFuel.value) {
                // LPG and electric cars get the charging-station message; every other fuel type
                // gets the gas-station message.
                KNCarFuel.KNCarFuel_LPG, KNCarFuel.KNCarFuel_Electric -> {
                    "경로상 추천충전소가 없습니다."
                }
                else -> {
                    "경로상 추천주유소가 없습니다."
                }
            }
        }
    }
}
