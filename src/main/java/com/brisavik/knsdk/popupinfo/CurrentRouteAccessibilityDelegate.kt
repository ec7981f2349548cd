/*
 * Makes the current-route summary read as a clickable button and speaks its time, distance and fee
 * texts as one description.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.brisavik.knsdk.ui.component.KNComponentRouteInfoView

internal class CurrentRouteAccessibilityDelegate(private val routeInfoView: KNComponentRouteInfoView) :
    AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Sets a fixed Korean role description and marks the node clickable, so accessibility
        // services offer it as an action.
        info.roleDescription = "버튼"
        info.isClickable = true
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        // The three texts are read on each event, so the description always follows the values
        // currently shown.
        host.contentDescription = String.format("현재경로 %s %s %s",
            routeInfoView.binding.currentRouteInfo.routeTime.text.toString(),
            routeInfoView.binding.currentRouteInfo.routeDistance.text.toString(),
            routeInfoView.binding.currentRouteInfo.routeFee.text.toString())
    }
}
