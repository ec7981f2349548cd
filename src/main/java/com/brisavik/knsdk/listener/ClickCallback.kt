package com.brisavik.knsdk.listener

/** Hears one touch of the map: onTouch when it lands, finish when it is to be resolved into a click. */
interface ClickCallback {
    fun onTouch()

    fun finish()
}
