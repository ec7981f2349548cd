/*
 * Identifies a listener's host activity and receives notice of its destruction.
 */
package com.brisavik.knsdk.gesture

import android.app.Activity

interface HostActivityListener {
    fun isHostActivity(activity: Activity): Boolean

    @Throws(InterruptedException::class)
    fun onHostActivityDestroyed()
}
