/*
 * Writes a stream's error to the library's log after the given prefix.
 */
package com.brisavik.location.sdk.simulation

import com.brisavik.location.library.LocationSDK

object ErrorLogger {
    fun log(throwable: Throwable, prefix: StringBuilder, sdk: LocationSDK) {
        sdk.sendLog(prefix.append(throwable.javaClass.simpleName).append(": ").append(throwable.message).toString())
    }
}
