/*
 * Base for navigation UI components: a ConstraintLayout whose hooks all do nothing until a
 * subclass overrides them, so a host can call any of them on any component. Setting curLocation
 * stores the value and then calls setComponentValue on every assignment, even when the value is
 * unchanged.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.accessibility.AccessibilityNodeInfo
import androidx.constraintlayout.widget.ConstraintLayout
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation

/**
 * 컴포넌트 View를 정의하기 위해 상속받을 클래스
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
open class KNComponentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
): ConstraintLayout(context, attrs, defStyle) {

    internal var curLocation: KNLocation? = null
        set(value) {
            field = value
            setComponentValue()
        }

    /** The same value for callers that read it as getCurLocation(). */
    @JvmName("currentLocation")
    internal fun getCurLocation(): KNLocation? = curLocation

    init {
        // Runs while the view is being constructed, before any subclass property is initialized.
        performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null)
    }

    @Throws(IllegalAccessException::class)
    internal open fun initialize() {}

    internal open fun setViewState() {}

    internal open fun setDarkMode() {}

    internal open fun checkVisibility() {}

    internal open fun layoutSubViews() {}

    internal open fun onDensityChanged() {}

    internal open fun setStatusBarHeight() {}

    internal open fun setComponentValue() {}

    /** A section's traffic colour on the section list's line. */
    enum class TrafficState { NONE, RED, ORANGE, YELLOW, BLUE }
}
