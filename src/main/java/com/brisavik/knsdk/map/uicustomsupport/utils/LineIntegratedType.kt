package com.brisavik.knsdk.map.uicustomsupport.utils

/** Where a point lies against the visible area when a line is clipped: inside, or the side bits it is beyond. */
enum class LineIntegratedType(val value: Int) {
    INSIDE(0),
    LEFT(1),
    RIGHT(2),
    BOTTOM(4),
    TOP(8),
}
