/*
 * An accessibility delegate that rebuilds the host's content description from three text views
 * each time an accessibility event is populated.
 */
package com.brisavik.knsdk.livedata

import android.view.View
import android.view.accessibility.AccessibilityEvent
import com.brisavik.knsdk.ui.view.KNTextView

internal class TextAccessibilityDelegate(
    private val titleView: KNTextView,
    private val reiTitleView: KNTextView,
    private val subtitleView: KNTextView
) : View.AccessibilityDelegate() {
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        // The subtitle is used only when the second title is non-empty. For example, the texts A,
        // B and C give "AB C", with no space after the title.
        val suffix = when {
            reiTitleView.text.isEmpty() -> ""
            else -> String.format("%s %s", reiTitleView.text.toString(), subtitleView.text.ifEmpty { "" })
        }
        host.contentDescription = titleView.text.toString() + suffix
    }
}
