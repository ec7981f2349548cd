/*
 * TalkBack texts of the drive result dialog: its summary as shown, and its close button.
 */
package com.brisavik.knsdk.driveresult

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import com.brisavik.knsdk.popupinfo.LabelAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.spokenText

class AnnounceAccessibilityDelegate : LabelAccessibilityDelegate("닫기")

/** The drive result's summary, as the dialog shows it. */
class ScoreAccessibilityDelegate(private val dialog: DriveResultDialog) : AccessibilityDelegateCompat() {
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        host.contentDescription = "주행 결과 " + host.spokenText()
    }
}
