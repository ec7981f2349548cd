/*
 * How a bottom menu entry behaves: a button that acts on touch, or one that toggles.
 */
package com.brisavik.knsdk.ui.data

enum class KNCustomMenuStyle {
    MENU_BUTTON_TOUCH,
    MENU_BUTTON_TOGGLE;
}
