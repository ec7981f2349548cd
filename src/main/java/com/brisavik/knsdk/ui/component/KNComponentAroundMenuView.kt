/*
 * The around-places menu: a button that unfolds and folds a list of place categories (fuel, gas,
 * charging, parking). A tapped category folds the list and goes to the delegate. Shown once the
 * driver has touched the map (drive or safety touch state); a view-state change folds the list.
 * TalkBack reads the button through AroundMenuAccessibilityDelegate.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.AroundMenuAccessibilityDelegate
import com.brisavik.knsdk.ui.databinding.AroundMenuBinding
import com.brisavik.knsdk.ui.manager.KNCategoryPoiCode
import com.brisavik.knsdk.ui.view.KNNaviViewState

class KNComponentAroundMenuView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : KNComponentView(context, attrs, defStyleAttr) {
    var delegate: KNComponentAroundMenuViewDelegate? = null
    internal val binding: AroundMenuBinding = AroundMenuBinding.inflate(LayoutInflater.from(context), this)

    /** The list's categories, in order, with their labels. */
    private val categories = listOf(
        KNCategoryPoiCode.KNCategoryPoiCode_OilSt to "주유소",
        KNCategoryPoiCode.KNCategoryPoiCode_GasSt to "가스충전소",
        KNCategoryPoiCode.KNCategoryPoiCode_PowSt to "전기충전소",
        KNCategoryPoiCode.KNCategoryPoiCode_Parking to "주차장"
    )

    override fun initialize() {
        categories.forEach { (code, label) ->
            binding.aroundMenuList.addView(AppCompatTextView(context).apply {
                text = label
                minHeight = binding.aroundMenuBtn.minHeight
                setOnClickListener {
                    binding.aroundMenuList.isVisible = false
                    delegate?.aroundMenuViewDidSelectCategory(code)
                }
            })
        }
        binding.aroundMenuBtn.setOnClickListener {
            binding.aroundMenuList.isVisible = !binding.aroundMenuList.isVisible
        }
        ViewCompat.setAccessibilityDelegate(binding.aroundMenuBtn, AroundMenuAccessibilityDelegate(this))
        checkVisibility()
    }

    override fun checkVisibility() {
        visibility = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveTouch, KNNaviViewState.SafetyTouch -> View.VISIBLE
            else -> View.GONE
        }
    }

    override fun setViewState() {
        binding.aroundMenuList.isVisible = false
        checkVisibility()
    }

    override fun layoutSubViews() {
        checkVisibility()
    }
}
