/*
 * Gets an array list from a fresh route actor via request 52, and closes the actor after the reply
 * arrives.
 */
package com.brisavik.knsdk.label

import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.listener.createRouteActor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchArrayListRequest(groupLabelDirector: RouteArrowLayer): ArrayList<Any>? {
    val routeActor = createRouteActor<Any>(groupLabelDirector.absRenderer)
    val routeRequest = CompletableDeferred<Any>()
    routeActor.send(ChannelRequest(52, value = routeRequest))
    val result = routeRequest.await()
    // A null reply yields null; a reply of another class throws ClassCastException.
    val list = result as ArrayList<Any>?
    routeActor.close()
    return list
}
