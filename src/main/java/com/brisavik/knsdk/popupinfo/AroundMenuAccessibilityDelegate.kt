/*
 * Accessibility delegate for the around-menu toggle. It presents the host as a clickable button.
 * Each time an event is populated, it sets the host's description from whether the menu's list is
 * currently visible.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible
import com.brisavik.knsdk.ui.component.KNComponentAroundMenuView

internal class AroundMenuAccessibilityDelegate(val menuView: KNComponentAroundMenuView) :
    AccessibilityDelegateCompat() {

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

        val listView = menuView.binding.aroundMenuList

        // A visible list gives the Korean "close" label and a hidden list gives the "expand"
        // label, so the label always names the opposite of the list's current state.
        host.contentDescription = if (listView.isVisible) {
            "주변장소탐색 닫기"
        } else {
            "주변장소탐색 펼치기"
        }
    }
}
