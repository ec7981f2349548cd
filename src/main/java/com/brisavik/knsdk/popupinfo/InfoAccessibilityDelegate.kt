/*
 * Copies the info view's visible text into the host's content description each time an
 * accessibility event is populated, so screen readers speak exactly what is shown.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import com.brisavik.knsdk.ui.component.KNComponentInfoView

internal class InfoAccessibilityDelegate(val infoView: KNComponentInfoView) : AccessibilityDelegateCompat() {

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)

        val infoText = infoView.binding.infoText.text.toString()

        host.contentDescription = infoText
    }
}
