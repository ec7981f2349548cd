/*
 * Gets a list from a fresh route actor and closes the actor once it replies.
 */
package com.brisavik.knsdk.label

import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.listener.createRouteActor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchListRequest(groupLabelDirector: RouteArrowLayer, isStandardFlagEnabled: Boolean): List<Any>? {
    val routeActor = createRouteActor<Any>(groupLabelDirector.absRenderer)
    val routeRequest = CompletableDeferred<Any>()
    // The flag picks the request code: true sends 4, false sends 3.
    routeActor.send(ChannelRequest(if (isStandardFlagEnabled) 4 else 3, value = routeRequest))
    val result = routeRequest.await()
    // Null passes through; the cast checks only that the reply is a List, not the types of its
    // elements.
    val list = result as List<Any>?
    routeActor.close()
    return list
}
