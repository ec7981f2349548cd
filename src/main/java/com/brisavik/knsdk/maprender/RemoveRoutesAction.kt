/*
 * Removes a renderer's outdoor routes through its route actor (request 2), then reports.
 */
package com.brisavik.knsdk.maprender

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.listener.createRouteActor
import kotlinx.coroutines.coroutineScope

class RemoveRoutesAction<T : MapRenderer> {
    suspend fun execute(renderer: T, routes: List<Any>?, completion: ((KNError?) -> Unit)?) {
        coroutineScope {
            val actor = createRouteActor<Any>(renderer)
            actor.send(ChannelRequest(2))
            actor.close()
        }
        completion?.invoke(null)
    }
}
