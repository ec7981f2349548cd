/*
 * Describes one entry of the driving bottom menu: its id, normal and alternate icon resources,
 * label, category, button style and toggle state. A caller-defined entry comes from the first
 * constructor, which offsets the caller's id by the custom category value. A built-in entry comes
 * from the second constructor, which fills in fixed icons and labels for the four supported route
 * actions.
 */
package com.brisavik.knsdk.ui.data

import android.content.Context
import com.brisavik.knsdk.R

class KNCustomBottomMenuItem {
    /**
     * Only the custom-menu constructor assigns this, so reading it on a built-in entry throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    internal var menuId: Int = -1
    internal var icon: Int? = 0
    internal var icon_n: Int? = 0
    internal var name: String
    internal var type: KNCustomMenuType = KNCustomMenuType.MENU_CUSTOM
    internal var style: KNCustomMenuStyle = KNCustomMenuStyle.MENU_BUTTON_TOUCH
    internal var toggleOn: Boolean = false

    /**
     * The parameter named type carries a KNCustomMenuStyle and sets style, not the category; a
     * null style falls back to a touch button and a null toggleOn to false.
     */
    constructor(context: Context,
                id: Int,
                icon: Int? = 0,
                icon_n: Int? = 0,
                name: String,
                type: KNCustomMenuStyle? = KNCustomMenuStyle.MENU_BUTTON_TOUCH,
                toggleOn: Boolean? = false
    ) {
        this.context = context
        this.icon = icon
        this.icon_n = icon_n
        this.name = name

        this.type = KNCustomMenuType.MENU_CUSTOM
        // Offsetting by MENU_CUSTOM.value keeps custom ids in their own range, so id 3 becomes
        // MENU_CUSTOM.value + 3.
        this.menuId = this.type.value + id
        this.style = type ?: KNCustomMenuStyle.MENU_BUTTON_TOUCH
        this.toggleOn = toggleOn ?: false
    }

    /**
     * Built-in entries use the category value itself as menuId; any category other than the four
     * route actions throws IllegalAccessException before name is set.
     */
    @Throws(IllegalAccessException::class)
    constructor(type: KNCustomMenuType) {
        this.type = type
        this.menuId = type.value
        when(type) {
            KNCustomMenuType.MENU_FULL_ROUTE -> {
                this.icon = R.drawable.ic_drive_menu_1
                this.icon_n = R.drawable.ic_drive_menu_1_n
                this.name = "전체경로"
                this.style = KNCustomMenuStyle.MENU_BUTTON_TOUCH
            }
            KNCustomMenuType.MENU_ANOTHER_ROUTE -> {
                this.icon = R.drawable.ic_drive_menu_3
                this.icon_n = R.drawable.ic_drive_menu_3_n
                this.name = "다른경로"
                this.style = KNCustomMenuStyle.MENU_BUTTON_TOUCH
            }
            KNCustomMenuType.MENU_CANCEL_ROUTE -> {
                this.icon = R.drawable.ic_drive_menu_5
                this.icon_n = R.drawable.ic_drive_menu_5_n
                this.name = "경로취소"
                this.style = KNCustomMenuStyle.MENU_BUTTON_TOUCH
            }
            KNCustomMenuType.MENU_CANCEL_VIA -> {
                this.icon = R.drawable.ic_drive_menu_8
                this.icon_n = R.drawable.ic_drive_menu_8_n
                this.name = "경유지취소"
                this.style = KNCustomMenuStyle.MENU_BUTTON_TOUCH
            }
            else -> {
                throw IllegalAccessException()
            }
        }
    }

}
