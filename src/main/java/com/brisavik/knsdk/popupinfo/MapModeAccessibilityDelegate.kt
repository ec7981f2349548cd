/*
 * Presents the map-mode control as a clickable button and, on each populated event, describes the
 * current camera mode held in NaviStateHolder.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.MapViewCameraMode

internal class MapModeAccessibilityDelegate : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)

        // The Korean word for button is set as the role description that screen readers announce
        // for this control.
        info.roleDescription = "버튼"
        info.isClickable = true
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)

        var currModeStr = ""
        // Only the Top camera mode counts as 2D; every other mode is spoken as 3D, giving for
        // example "지도모드 2D".
        if (NaviStateHolder.cameraMode.value == MapViewCameraMode.Top) {
            currModeStr = "2D"
        }
        else {
            currModeStr = "3D"
        }

        val modeStr = String.format("지도모드 %s", currModeStr)

        host.contentDescription = modeStr
    }
}
