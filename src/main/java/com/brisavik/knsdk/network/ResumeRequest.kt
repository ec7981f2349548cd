/*
 * A coroutine body that resumes the SDK's network thread, after delayMillis when one is given.
 */
package com.brisavik.knsdk.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

fun ResumeRequest(delayMillis: Long?): suspend CoroutineScope.() -> Unit = {
    delayMillis?.let { delay(it) }
    NetworkThreadControl.resume()
}
