/*
 * Gets a list from a fresh route actor and closes the actor once it replies.
 */
package com.brisavik.knsdk.label

import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.listener.createRouteActor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchCountedListRequest(groupLabelDirector: RouteArrowLayer, isStandardFlagEnabled: Boolean): List<Any>? {
    val routeActor = createRouteActor<Any>(groupLabelDirector.absRenderer)
    val routeRequest = CompletableDeferred<Any>()
    // True sends request 20, false sends 19.
    routeActor.send(ChannelRequest(if (isStandardFlagEnabled) 20 else 19, value = routeRequest))
    val result = routeRequest.await()
    // Null passes through; a reply that is not a List throws ClassCastException.
    val list = result as List<Any>?
    routeActor.close()
    return list
}
