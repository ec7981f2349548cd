/*
 * Builds the spoken text for the next-turn view from its distance, unit and direction; for
 * example, distance "1.2" with unit "km" gives "다음 <direction text>, 1.2 kilometer".
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import com.brisavik.knsdk.ui.component.KNComponentNextDirectionView

internal class NextDirectionAccessibilityDelegate(val directionView: KNComponentNextDirectionView) :
    AccessibilityDelegateCompat() {

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)

        val dist = directionView._binding.nextDirectionDistance.text
        var unit = directionView._binding.nextDirectionUnit.text

        // Any unit other than exactly "km" is spoken as meter.
        unit = if (unit == "km") {
            "kilometer"
        } else {
            "meter"
        }

        // direction must be set before an event is populated, since it is dereferenced with !!.
        val desc = String.format("다음 %s, %s %s", directionView.direction!!.let {
            directionView.directionDescription(it.rgCode)
        }, dist, unit)

        host.contentDescription = desc
    }

}
