/*
 * The frame the popups (its sub views: POI, road-event, via and recommend popups) sit in: a square
 * box, squareSize on a side, centred on the screen, with each sub view centred in it. The box is
 * made square after the first layout (SquareSizeLayoutListener). The frame shows while one of its
 * sub views does.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.children
import com.brisavik.knsdk.popupinfo.SquareSizeLayoutListener
import com.brisavik.knsdk.ui.databinding.PopupInfoBinding

class KNComponentPopupInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : KNComponentView(context, attrs, defStyleAttr) {
    internal val binding: PopupInfoBinding = PopupInfoBinding.inflate(LayoutInflater.from(context), this)

    /** Side of the popup box in pixels: three quarters of the screen's shorter side. */
    val squareSize: Int
        get() = resources.displayMetrics.run { minOf(widthPixels, heightPixels) * 3 / 4 }

    /** Puts [subView] in the box, centred. */
    fun addSubView(subView: View) {
        binding.popupInfoLayout.addView(subView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
            topToTop = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID
        })
    }

    override fun initialize() {
        binding.popupInfoLayout.viewTreeObserver.addOnGlobalLayoutListener(SquareSizeLayoutListener(binding.popupInfoLayout, this))
        checkVisibility()
    }

    override fun checkVisibility() {
        visibility = if (binding.popupInfoLayout.children.any { it.visibility == View.VISIBLE }) View.VISIBLE else View.GONE
    }

    override fun setViewState() {
        checkVisibility()
    }

    override fun layoutSubViews() {
        checkVisibility()
    }
}
