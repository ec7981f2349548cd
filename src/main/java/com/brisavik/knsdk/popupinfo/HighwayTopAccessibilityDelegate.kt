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
            // In DriveNormal the guide text uses only the name, distance and unit.
            KNNaviViewState.DriveNormal -> {
                contentDescriptionString = highwayInfoView.buildGuideText(
                    highwayInfoView.topRg!!,
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopName.text.toString(),
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopDistance.text.toString(),
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopUnit.text.toString()
                )
            }
            // In DriveHighwayMode the type text is added, and the option view's visibility is
            // passed as a flag, so a hidden option gives false.
            KNNaviViewState.DriveHighwayMode -> {
                contentDescriptionString = highwayInfoView.buildAccessibilityText(
                    highwayInfoView.topRg!!,
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopType.text.toString(),
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopName.text.toString(),
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopDistance.text.toString(),
                    highwayInfoView._binding.highwayInfoTop.highwayInfoTopUnit.text.toString(),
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
