/*
 * An accessibility delegate that resets the host's content description each time an accessibility
 * event is populated.
 */
package com.brisavik.knsdk.livedata

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat

internal class SafeDrivingAccessibilityDelegate(
    private val description: String?
) : AccessibilityDelegateCompat() {
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        // A description containing the marker phrase is replaced by a fixed announcement, and the
        // description must be non-null here.
        host.contentDescription = if (description!!.contains("안전 운전")) "안전 운전 모드 전환" else description
    }
}
