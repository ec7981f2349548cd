/*
 * Runs once per registration, after layout, to rebuild a circular TalkBack order over naviView's
 * talkbackOrderList. Views that have a positive id and are found, visible and focusable form the
 * ring; all others lose their traversal links.
 */
package com.brisavik.knsdk.naviview

import android.view.View
import android.view.ViewTreeObserver
import com.brisavik.knsdk.ui.view.KNNaviView

// Links the visible, focusable views into a circular accessibility traversal order.
internal class TalkbackOrderUpdater(private val naviView: KNNaviView) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removing the listener first stops later layout passes from running this again.
        naviView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        val (activeIds, inactiveIds) = naviView.talkbackOrderList.partition { viewResId ->
            val view = naviView.findViewById<View>(viewResId)

            viewResId > 0 && view != null && view.visibility == View.VISIBLE && view.focusable == View.FOCUSABLE
        }

        // Compares the lists as sets, so the same views in a new order leave the links unchanged.
        if (!naviView.preTalkbackOrderList.containsAll(activeIds) || naviView.preTalkbackOrderList.size != activeIds.size) {
            naviView.preTalkbackOrderList.clear()
            naviView.preTalkbackOrderList.addAll(activeIds)

            inactiveIds.forEach { view ->
                naviView.findViewById<View>(view)?.apply {
                    accessibilityTraversalAfter = View.NO_ID
                    accessibilityTraversalBefore = View.NO_ID
                }
            }

            // For [A, B, C], A goes after C and before B, and C goes after B and before A. A
            // single view points to itself, and an empty list links nothing.
            activeIds.forEachIndexed { index, viewResId ->
                val backward = if (index == 0) activeIds.last() else activeIds[index - 1]
                val forward = if (index == activeIds.size - 1) activeIds.first() else activeIds[index + 1]

                naviView.findViewById<View>(viewResId).apply {
                    accessibilityTraversalAfter = backward
                    accessibilityTraversalBefore = forward
                }
            }
        }
    }
}
