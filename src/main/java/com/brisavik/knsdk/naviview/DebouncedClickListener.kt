/*
 * Forwards a click to the delegate only if more than 1000 ms have passed since the last forwarded
 * click; clicks at t, t+500 and t+1001 forward the first and the third.
 */
package com.brisavik.knsdk.naviview

import android.view.View

internal class DebouncedClickListener(private val delegate: View.OnClickListener) : View.OnClickListener {

    private val intervalMillis: Long = 1000
    private var lastClickTime: Long = 0

    override fun onClick(v: View?) {
        val currentTime = System.currentTimeMillis()

        if (currentTime - lastClickTime > intervalMillis) {
            lastClickTime = currentTime

            delegate.onClick(v)
        }
    }
}
