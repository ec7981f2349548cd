/*
 * Produces the accessibility description for the middle highway-info row. Which builder of the
 * highway info view is used depends on the navigation view state in NaviStateHolder. The name,
 * distance, unit and type texts come from the mid row of the view's binding when the event is
 * populated.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentHighwayInfoView
import com.brisavik.knsdk.ui.view.KNNaviViewState

internal class HighwayMidAccessibilityDelegate(private val highwayInfoView: KNComponentHighwayInfoView) :
    AccessibilityDelegateCompat() {

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        // A missing midRg or a mid row that is not VISIBLE returns early, keeping whatever
        // description the host already had.
        if (highwayInfoView.midRg == null || highwayInfoView._binding.highwayInfoMid.root.visibility != View.VISIBLE) {
            return
        }
        var contentDescriptionString = ""
        val bitmapCache = NaviStateHolder.bitmapCache
        when (NaviStateHolder.naviViewState) {
            // DriveNormal passes only the name, distance and unit to buildGuideText.
            KNNaviViewState.DriveNormal -> {
                contentDescriptionString = highwayInfoView.getRgDescription(
                    highwayInfoView.midRg!!,
                    highwayInfoView._binding.highwayInfoMid.highwayInfoMidDistance.text.toString(),
                    highwayInfoView._binding.highwayInfoMid.highwayInfoMidUnit.text.toString(),
                    highwayInfoView._binding.highwayInfoMid.highwayInfoMidTollFare.text.toString()
                )
            }
            // DriveHighwayMode also passes the type text and whether the option view is VISIBLE;
            // an invisible or gone option gives false.
            KNNaviViewState.DriveHighwayMode -> {
                contentDescriptionString = highwayInfoView.getRgDetailDescription(
                    highwayInfoView.midRg!!,
                    highwayInfoView._binding.highwayInfoMid.highwayInfoMidRemainTime.text.toString(),
                    highwayInfoView._binding.highwayInfoMid.highwayInfoMidDistance.text.toString(),
                    highwayInfoView._binding.highwayInfoMid.highwayInfoMidUnit.text.toString(),
                    highwayInfoView._binding.highwayInfoMid.highwayInfoMidTollFare.text.toString(),
                    highwayInfoView._binding.highwayInfoMid.highwayInfoMidOption.visibility == View.VISIBLE
                )
            }
            else -> {
            }
        }

        // For states other than the two above, the empty string set earlier is written, wiping the
        // previous description.
        host.contentDescription = contentDescriptionString
    }
}
