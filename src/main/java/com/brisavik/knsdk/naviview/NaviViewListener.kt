/*
 * Callbacks that report an info type code and whether animation is running during a touch.
 */
package com.brisavik.knsdk.naviview

interface NaviViewListener {
    fun onInfoChanged(infoType:Int)
    fun duringTouch(animating:Boolean)
}
