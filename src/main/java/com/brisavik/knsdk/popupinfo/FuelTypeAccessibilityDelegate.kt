/*
 * Describes the fuel-type control to screen readers. It is presented as a clickable button, and
 * each populated event reads the current car fuel type from NaviStateHolder and speaks the
 * matching station kind and fuel.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.brisavik.knsdk.KNCarFuel
import com.brisavik.knsdk.navistate.NaviStateHolder

internal class FuelTypeAccessibilityDelegate() : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)

        info.roleDescription = "버튼"
        info.isClickable = true
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)

        with (NaviStateHolder) {
            val carInfo = NaviStateHolder.carFuel
            val fuelType = carInfo.value

            var typeStr = ""

            // Gasoline and premium gasoline share the same text, and any other fuel type leaves
            // the description empty.
            when (fuelType) {
                KNCarFuel.KNCarFuel_Gasoline -> {
                    typeStr = "주유소 휘발유"
                }
                KNCarFuel.KNCarFuel_Diesel -> {
                    typeStr = "주유소 경유"
                }
                KNCarFuel.KNCarFuel_LPG -> {
                    typeStr = "충전소 LPG"
                }
                KNCarFuel.KNCarFuel_Premium_Gasoline -> {
                    typeStr = "주유소 휘발유"
                }
                else -> {}
            }

            // The description is rewritten on every event, so a change to the car's fuel type
            // shows up the next time the view is read.
            host.contentDescription = typeStr
        }
    }
}
