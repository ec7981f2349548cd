/*
 * A click listener whose subclass handles the click without the view: onClick() runs for each
 * click on the view it is set on.
 */
package com.brisavik.knsdk.livedata

import android.view.View

abstract class ClickListener : View.OnClickListener {
    abstract fun onClick()

    override fun onClick(v: View?) {
        onClick()
    }
}
