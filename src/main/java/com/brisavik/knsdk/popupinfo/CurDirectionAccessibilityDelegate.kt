/*
 * Builds the spoken description for the current-direction view whenever an accessibility event is
 * populated: the direction's description for its rgCode, then the distance text and a unit word.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import com.brisavik.knsdk.ui.component.KNComponentCurDirectionView

internal class CurDirectionAccessibilityDelegate(private val curDirectionView: KNComponentCurDirectionView) :
    AccessibilityDelegateCompat() {

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        val distance = curDirectionView.distanceView.text
        var unit = "meter"
        val unitView = curDirectionView.unitView
        // Only the exact text "km" switches the word to kilometer; any other unit text is read as
        // meter, so "1.2" with "km" gives "<direction>, 1.2 kilometer".
        if (unitView.text.equals("km")) {
            unit = "kilometer"
        }
        host.contentDescription = String.format(
            "%s, %s %s", curDirectionView.directionDescription(
                curDirectionView.direction!!.rgCode
            ), distance, unit
        )
    }
}
