/*
 * Reacts to the bottom menu's show animation. The background animates in alongside it. Once the
 * animation ends, accessibility focus moves to the menu's focus view, and a screen-reader
 * traversal order is chained from the start view through the visible middle buttons to the end
 * view.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import androidx.core.view.children
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.component.KNComponentBottomMenuView

internal class BottomMenuAnimationListener(val bottomMenuView: KNComponentBottomMenuView) : AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
        val bgAnimation = AnimationUtils.loadAnimation(bottomMenuView.context, R.anim.kn_bottom_menu_bg_show)
        bottomMenuView.binding.bottomMenuBg.startAnimation(bgAnimation)
    }

    override fun onAnimationEnd(animation: Animation?) {
        // accessibility focus
        bottomMenuView.binding.bottomMenuFocus.requestFocus()
        // Sending TYPE_VIEW_FOCUSED announces the newly focused view to accessibility services.
        bottomMenuView.binding.bottomMenuFocus.sendAccessibilityEvent(
            AccessibilityEvent.TYPE_VIEW_FOCUSED
        )

        // accessibility traversal
        var prevVisible: View? = null

        // The exact class comparison keeps only NavigationIconButton and NavigationFocusWrapper
        // instances themselves, not subclasses, in child order.
        bottomMenuView.binding.bottomMenuMidCustom.children.filter { view ->
            view.javaClass == NavigationIconButton::class.java || view.javaClass == NavigationFocusWrapper::class.java
        }.toMutableList().apply {
            this.forEachIndexed { i, view ->
                if (view.visibility != View.GONE) {
                    // The first visible entry is placed after bottomMenuStart and before the next
                    // entry by index, whether or not that entry is visible.
                    if (prevVisible == null) {
                        bottomMenuView.binding.bottomMenuStart.setAccessibilityTraversalBefore(view.id)

                        if (i < this.size - 1) {
                            view.setAccessibilityTraversalBefore(this[i + 1].id)
                        }
                        view.setAccessibilityTraversalAfter(bottomMenuView.binding.bottomMenuStart.id)
                    }

                    // The last entry by index links to bottomMenuEnd and back to the previous
                    // visible entry; for example, A, B and C all visible give the order start, A,
                    // B, C, end.
                    if (i == this.size - 1) {
                        view.setAccessibilityTraversalBefore(bottomMenuView.binding.bottomMenuEnd.id)
                        view.setAccessibilityTraversalAfter((prevVisible ?: bottomMenuView.binding.bottomMenuStart).id)

                        bottomMenuView.binding.bottomMenuEnd.setAccessibilityTraversalAfter(view.id)
                    }

                    if (i > 0 && i < this.size - 1) {
                        view.setAccessibilityTraversalBefore(this[i + 1].id)
                        view.setAccessibilityTraversalAfter((prevVisible ?: bottomMenuView.binding.bottomMenuStart).id)
                    }
                    // Only non-GONE views update prevVisible, so hidden entries are never used as
                    // "previous" links.
                    prevVisible = view
                }
            }
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}
