/*
 * Fills the accessibility description of the bottom highway-info row from the bottom row's texts
 * in the view's binding. The navigation view state held by NaviStateHolder selects between the
 * highway info view's guide-text builder and its fuller accessibility-text builder.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentHighwayInfoView
import com.brisavik.knsdk.ui.view.KNNaviViewState

internal class HighwayBottomAccessibilityDelegate(private val highwayInfoView: KNComponentHighwayInfoView) :
    AccessibilityDelegateCompat() {

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        // When bottomRg is null or the bottom row is not VISIBLE, nothing is written, so the host
        // keeps its earlier description.
        if (highwayInfoView.bottomRg == null || highwayInfoView._binding.highwayInfoBottom.root.visibility != View.VISIBLE) {
            return
        }
        var contentDescriptionString = ""
        val bitmapCache = NaviStateHolder.bitmapCache
        when (NaviStateHolder.naviViewState) {
            // DriveNormal builds the guide text from the name, distance and unit alone.
            KNNaviViewState.DriveNormal -> {
                contentDescriptionString = highwayInfoView.getRgDescription(
                    highwayInfoView.bottomRg!!,
                    highwayInfoView._binding.highwayInfoBottom.highwayInfoBottomDistance.text.toString(),
                    highwayInfoView._binding.highwayInfoBottom.highwayInfoBottomUnit.text.toString(),
                    highwayInfoView._binding.highwayInfoBottom.highwayInfoBottomTollFare.text.toString()
                )
            }
            // DriveHighwayMode adds the type text and a flag that is true only when the option
            // view is VISIBLE.
            KNNaviViewState.DriveHighwayMode -> {
                contentDescriptionString = highwayInfoView.getRgDetailDescription(
                    highwayInfoView.bottomRg!!,
                    highwayInfoView._binding.highwayInfoBottom.highwayInfoBottomRemainTime.text.toString(),
                    highwayInfoView._binding.highwayInfoBottom.highwayInfoBottomDistance.text.toString(),
                    highwayInfoView._binding.highwayInfoBottom.highwayInfoBottomUnit.text.toString(),
                    highwayInfoView._binding.highwayInfoBottom.highwayInfoBottomTollFare.text.toString(),
                    highwayInfoView._binding.highwayInfoBottom.highwayInfoBottomOption.visibility == View.VISIBLE
                )
            }
            else -> {
            }
        }

        // All other states fall through with the empty string, so the description is cleared
        // rather than kept.
        host.contentDescription = contentDescriptionString
    }
}
