/*
 * Which part of a route line a colour is for: its fill or its border.
 */
package com.brisavik.knsdk.common.util

enum class DrawLineType {
    FILL_COLOR,
    BORDER_COLOR;
}
