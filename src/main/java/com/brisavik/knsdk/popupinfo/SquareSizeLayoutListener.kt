/*
 * Sets a ConstraintLayout's width and height to infoView.squareSize after the first global layout
 * pass.
 */
package com.brisavik.knsdk.popupinfo

import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import com.brisavik.knsdk.ui.component.KNComponentPopupInfoView

// One-shot listener that makes the layout a square once it has been laid out
class SquareSizeLayoutListener(
    private val layout: ConstraintLayout,
    private val infoView: KNComponentPopupInfoView
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Unregistering first makes the resize run once; otherwise assigning layoutParams would
        // cause another layout pass and call this again.
        layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val params = layout.layoutParams
        params.width = infoView.squareSize
        params.height = infoView.squareSize
        layout.layoutParams = params
    }

}
