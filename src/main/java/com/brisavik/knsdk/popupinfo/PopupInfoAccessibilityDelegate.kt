/*
 * Rebuilds the popup's contentDescription each time an accessibility event is populated, so spoken
 * feedback follows the current text.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent

internal class PopupInfoAccessibilityDelegate(private val owner: PopupInfoYugoView) :
    View.AccessibilityDelegate() {
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        val popupNameText = owner.binding.yugoInfoTitle.text
        val popupDescText = owner.binding.yugoInfoDescription.text
        val popupTimeText = owner.getTimeText()
        // Example: name "A", description "B" and time "C" give "A, B, C".
        host.contentDescription = "${popupNameText}, ${popupDescText}, ${popupTimeText}"
        event.contentDescription = host.contentDescription
    }
}
