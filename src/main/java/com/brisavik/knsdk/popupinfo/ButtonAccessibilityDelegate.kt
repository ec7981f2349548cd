/*
 * Customizes accessibility for a button. Its node gets a role description and is marked clickable,
 * and each populated event rewrites the host's content description to show whether night drive
 * mode is on.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.brisavik.knsdk.navistate.NaviStateHolder

class ButtonAccessibilityDelegate: AccessibilityDelegateCompat() {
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
        val isNightMode =  NaviStateHolder.isDarkMode

        // The description is rebuilt from NaviStateHolder on every event, so it always reflects
        // the current mode.
        val contentsDescription = String.format("야간주행모드 %s", if(isNightMode) "활성화" else "비활성화")

        host.contentDescription = contentsDescription
    }
}
