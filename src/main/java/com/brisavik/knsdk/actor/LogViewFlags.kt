/*
 * Exposes the build-time log view flag as one read-only value.
 */
package com.brisavik.knsdk.actor

import com.brisavik.knsdk.config.BuildFlags

object LogViewFlags {
    val logViewEnabled: Boolean = BuildFlags.CARAPP_LOGVIEW
}
