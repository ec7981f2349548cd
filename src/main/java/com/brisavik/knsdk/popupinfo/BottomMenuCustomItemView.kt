/*
 * A bottom-menu button whose child layout is inflated and attached in init, so its views are ready
 * once construction ends. Callers set disabled, the icon resources, menuType and style, then call
 * updateIconState and applyStyle to redraw. Both methods read NaviStateHolder.isDarkMode at call
 * time, so they must run again after a day/night switch. The activated state lives in a field and
 * on the background view, and applyStyle copies it back for toggle buttons.
 */
package com.brisavik.knsdk.popupinfo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brisavik.knsdk.R
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.data.KNCustomMenuStyle
import com.brisavik.knsdk.ui.data.KNCustomMenuType

class BottomMenuCustomItemView(context: Context) : ConstraintLayout(context) {

    /**
     * These lateinit views are assigned in inflateLayout, which init calls, so reading them before
     * init ends would throw.
     */
    lateinit var itemLayout: RelativeLayout
    lateinit var icon: ImageView
    lateinit var text: TextView
    lateinit var click_style: View

    /**
     * Written only through setItemActivated, which keeps this field and the background view's
     * activated state in step.
     */
    var activated = false
        private set
    var disabled = false
    /**
     * Both default to 0, not null. The icon is hidden only when a caller sets both to null.
     */
    var normalIconRes: Int? = 0
    var activeIconRes: Int? = 0

    var style: KNCustomMenuStyle = KNCustomMenuStyle.MENU_BUTTON_TOUCH
    var menuType = -1

    init {
        inflateLayout(context)
    }

    fun inflateLayout(context: Context) {
        // The layout is inflated unattached and then added. findViewById on this view can then
        // find the child's views. Only the inflated child is marked not important for
        // accessibility.
        LayoutInflater.from(context).inflate(R.layout.view_bottom_menu_custom_item, this, false).also {
            addView(it)
            it.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            itemLayout = findViewById(R.id.item_layout)
            icon = findViewById(R.id.item_icon)
            text = findViewById(R.id.item_text)
            click_style = findViewById(R.id.item_click_bg)
        }
    }

    fun setItemActivated(isActivated: Boolean) {
        this.activated = isActivated
        click_style.isActivated = activated
    }

    /** 아이콘에 대한 정보가 없다면 아이콘 영역은 숨김처리 한다. */
    fun updateIconState() {
        when (normalIconRes == null && activeIconRes == null) {
            false -> {
                when (disabled) {
                    true -> {
                        // A disabled item changes its image only for the full-route and
                        // another-route menu types; other types keep their current image.
                        if (menuType == KNCustomMenuType.MENU_FULL_ROUTE.value) {
                            icon.setImageResource(R.drawable.ic_drive_menu_1_disabled)
                        } else if (menuType == KNCustomMenuType.MENU_ANOTHER_ROUTE.value) {
                            icon.setImageResource(R.drawable.ic_drive_menu_3_disabled)
                        }
                    }
                    else -> {
                        icon.setImageResource(when (NaviStateHolder.isDarkMode) {
                            // Night mode prefers the active icon and day mode the normal one. Each
                            // falls back to the other, and the !! holds because this branch has at
                            // least one non-null resource.
                            true -> activeIconRes ?: normalIconRes!!
                            else -> normalIconRes ?: activeIconRes!!
                        })
                    }
                }

                icon.visibility = VISIBLE
            }
            else -> {
                icon.visibility = GONE
            }
        }
    }

    /**
     * A null argument keeps the current style and only reapplies it.
     */
    fun applyStyle(newStyle: KNCustomMenuStyle?) {
        if (newStyle != null) {
            style = newStyle
        }

        // A disabled item has its background cleared with resource 0, whatever its style.
        when (disabled.not()) {
            true -> {
                when (style) {
                    KNCustomMenuStyle.MENU_BUTTON_TOUCH -> {
                        click_style.setBackgroundResource(when(NaviStateHolder.isDarkMode) {
                            true -> R.drawable.selector_bottom_menu_custom_button_touch_n
                            else -> R.drawable.selector_bottom_menu_custom_button_touch
                        })
                    }
                    KNCustomMenuStyle.MENU_BUTTON_TOGGLE -> {
                        // Reapplies the stored activated state so the toggle selector draws the
                        // right state after a restyle.
                        click_style.isActivated = activated
                        click_style.setBackgroundResource(when(NaviStateHolder.isDarkMode) {
                            true -> R.drawable.selector_bottom_menu_custom_button_toggle_n
                            else -> R.drawable.selector_bottom_menu_custom_button_toggle
                        })
                    }
                    else -> {}
                }
            }
            else -> {
                click_style.setBackgroundResource(0)
            }
        }
    }
}
