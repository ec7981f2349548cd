/*
 * Makes the alternate-route summary read as a clickable button and speaks its time, distance and
 * fee texts as one description.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.brisavik.knsdk.ui.component.KNComponentRouteInfoView

internal class AlternateRouteAccessibilityDelegate(private val routeInfoView: KNComponentRouteInfoView) :
    AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Gives the node the same fixed Korean role description as the current-route delegate and
        // marks it clickable, so accessibility services offer an action.
        info.roleDescription = "버튼"
        info.isClickable = true
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        // Only the fixed Korean prefix differs from the current-route delegate; the three texts
        // are read fresh on each event.
        host.contentDescription = String.format("대안경로 %s %s %s",
            routeInfoView.binding.alternateRouteInfo.routeTime.text.toString(),
            routeInfoView.binding.alternateRouteInfo.routeDistance.text.toString(),
            routeInfoView.binding.alternateRouteInfo.routeFee.text.toString())
    }
}
