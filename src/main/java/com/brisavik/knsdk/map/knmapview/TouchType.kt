package com.brisavik.knsdk.map.knmapview

/**
 * The touch a map view is handling: idle, a tap, a double tap, a long press, or a fling that is
 * moving or has ended.
 */
enum class TouchType {
    TOUCH_IDLE,
    TOUCH_SINGLE_TAP,
    TOUCH_DOUBLE_TAP,
    TOUCH_LONG_PRESS,
    TOUCH_FLING_MOVE,
    TOUCH_FLING_END,
}
