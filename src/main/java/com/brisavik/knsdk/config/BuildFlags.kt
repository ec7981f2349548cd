/*
 * The SDK's build-time switches: the car app's log view is off in this build.
 */
package com.brisavik.knsdk.config

object BuildFlags {
    const val CARAPP_LOGVIEW: Boolean = false
}
