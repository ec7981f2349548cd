/*
 * A click listener whose subclass handles the click without the view: onViewClick() runs for each
 * click on the view it is set on.
 */
package com.brisavik.knsdk.listener

import android.view.View

abstract class OnViewClickListener : View.OnClickListener {
    abstract fun onViewClick()

    override fun onClick(v: View?) {
        onViewClick()
    }
}
