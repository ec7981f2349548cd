/*
 * Builds the spoken description of the safety sign from whatever the sign view currently shows.
 * Initialization strips the click action so the sign reads as non-interactive. Each populated
 * event rebuilds the text from the safety code and from which speed, limit and auxiliary camera
 * parts are visible. The result is stored as the host's content description.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafetyCode
import com.brisavik.knsdk.ui.component.KNComponentSignView

internal class SignAccessibilityDelegate(val signView: KNComponentSignView) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)

        // Removing ACTION_CLICK and clearing clickable keeps screen readers from offering the sign
        // as something to activate.
        info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
        host.isClickable = false
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)

        // With no safety set, the host keeps whatever description it had before.
        if (signView.safety == null) return

        val safety = signView.safety!!

        var desc = KNComponentSignView.run { signView.getSafetyName(safety.code) }

        if (signView.binding.signMainSpeed.isVisible) {
            // The speed string is appended straight after the safety name, so a shown "80" adds
            // "80 kilometer".
            desc += "%s kilometer".format(signView.binding.signMainSpeed.text.toString())
        }

        if (signView.binding.signMainLimitLayout.isVisible) {
            // Height limits are spoken in meters and weight limits in tons.
            val unit = when(safety.code) {
                KNSafetyCode.KNSafetyCode_HeightLimitPos -> {
                    "meter"
                }
                KNSafetyCode.KNSafetyCode_WeightLimitPos -> {
                    "ton"
                }
                else -> {
                    ""
                }
            }

            desc += " %s %s".format(signView.binding.signMainLimit.text, unit)
        }

        // When the auxiliary camera part is visible, its text and distance follow the main
        // description after a comma.
        if (signView.binding.signAuxiliary.signAuxiliaryCamera.isVisible) {
            desc += ", %s %s".format(
                signView.binding.signAuxiliary.signAuxiliaryCameraRemainDist.text.toString(),
                signView.binding.signAuxiliary.signAuxiliaryCameraRemainDistUnit.text.toString()
            )
        }

        // Only the two section-speed codes append the auxiliary unit text.
        if (safety.code == KNSafetyCode.KNSafetyCode_SpeedViolationSection
            || safety.code == KNSafetyCode.KNSafetyCode_SpeedViolationSectionHalf
        ) {
            desc += signView.binding.signAuxiliary.signAuxiliarySectionSpeed.text
        }

        host.contentDescription = desc
    }
}
