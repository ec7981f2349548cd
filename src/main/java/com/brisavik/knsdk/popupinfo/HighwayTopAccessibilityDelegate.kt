/*
 * Builds the spoken description for the top highway-info row, choosing one of the highway info
 * view's text builders by the current navigation view state. The label texts are read straight
 * from the view's binding at the time of the event.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentHighwayInfoView
import com.brisavik.knsdk.ui.view.KNNaviViewState

internal class HighwayTopAccessibilityDelegate(private val highwayInfoView: KNComponentHighwayInfoView) :
    AccessibilityDelegateCompat() {

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        // With no topRg or a hidden top row, the host's existing description is left unchanged.
        if (highwayInfoView.topRg == null || highwayInfoView._binding.highwayInfoTop.root.visibility != View.VISIBLE) {
            return
        }
        var contentDescriptionString = ""
        val bitmapCache = NaviStateHolder.bitmapCache
        when (NaviStateHolder.naviViewState) {
            // In DriveNormal the guide text uses the name, distance, unit and a toll gate's fare.
            KNNaviViewState.DriveNormal -> {
                contentDescriptionString = highwayInfoView.getRgDescription(
                    highwayInfoView.topRg!!,
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopDistance.text.toString(),
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopUnit.text.toString(),
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopTollFare.text.toString()
                )
            }
            // In DriveHighwayMode the remaining time and fare are added, and the option view's visibility is
            // passed as a flag, so a hidden option gives false.
            KNNaviViewState.DriveHighwayMode -> {
                contentDescriptionString = highwayInfoView.getRgDetailDescription(
                    highwayInfoView.topRg!!,
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopRemainTime.text.toString(),
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopDistance.text.toString(),
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopUnit.text.toString(),
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopTollFare.text.toString(),
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopOption.visibility == View.VISIBLE
                )
            }
            else -> {
            }
        }

        // Any other state reaches here with the empty string and clears the description.
        host.contentDescription = contentDescriptionString
    }
}
