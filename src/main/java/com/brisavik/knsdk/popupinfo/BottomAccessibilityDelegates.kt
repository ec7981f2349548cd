/*
 * TalkBack texts of the bottom bar's goal and address panels: the texts the panels show at the
 * moment the event is populated.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import com.brisavik.knsdk.ui.component.KNComponentBottomView

/** The goal panel of the bottom bar: its goal, remaining time and distance as shown. */
class DriveAccessibilityDelegate(private val bottomView: KNComponentBottomView) : AccessibilityDelegateCompat() {
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        host.contentDescription = bottomView.spokenText()
    }
}

/** The safe-driving address panel of the bottom bar. */
class KNAddressAccessibilityDelegate(private val bottomView: KNComponentBottomView) : View.AccessibilityDelegate() {
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        host.contentDescription = "현재 위치 " + host.spokenText()
    }
}
