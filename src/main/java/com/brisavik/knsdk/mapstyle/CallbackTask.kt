/*
 * A task for the engine's queue that calls a completion with no error once the queue reaches it.
 */
package com.brisavik.knsdk.mapstyle

import com.brisavik.knsdk.common.objects.KNError

class CallbackTask(private val completion: (KNError?) -> Unit) : Runnable {
    override fun run() {
        completion(null)
    }
}
