/*
 * Speaks the speedometer reading: each populated event formats the dashboard speed text into the
 * host's description, so a shown "60" becomes "시속 60 kilometer".
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import com.brisavik.knsdk.ui.component.KNComponentSpeedView

internal class SpeedAccessibilityDelegate(val speedView: KNComponentSpeedView) : AccessibilityDelegateCompat() {

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)

        val speedText = speedView.binding.dashBoardSpeed.text

        host.contentDescription = String.format("시속 %s kilometer", speedText)
    }
}
