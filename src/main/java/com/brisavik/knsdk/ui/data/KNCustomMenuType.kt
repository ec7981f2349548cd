/*
 * What a bottom menu entry does: one of the built-in route actions, or a caller's own entry (whose
 * ids start at MENU_CUSTOM's value).
 */
package com.brisavik.knsdk.ui.data

enum class KNCustomMenuType(val value: Int) {
    MENU_FULL_ROUTE(1),
    MENU_ANOTHER_ROUTE(2),
    MENU_CANCEL_ROUTE(3),
    MENU_CANCEL_VIA(4),
    MENU_CUSTOM(1000);
}
