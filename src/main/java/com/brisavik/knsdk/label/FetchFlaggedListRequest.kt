/*
 * Fetches a list through a one-off route actor, and waits for the reply before closing it.
 */
package com.brisavik.knsdk.label

import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.listener.createRouteActor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchFlaggedListRequest(groupLabelDirector: RouteArrowLayer, isStandardFlagEnabled: Boolean): List<Any>? {
    val routeActor = createRouteActor<Any>(groupLabelDirector.absRenderer)
    val routeRequest = CompletableDeferred<Any>()
    // With the flag set the request code is 4, otherwise 3.
    routeActor.send(ChannelRequest(if (isStandardFlagEnabled) 4 else 3, value = routeRequest))
    val result = routeRequest.await()
    // A null reply is returned as null; element types go unchecked.
    val list = result as List<Any>?
    routeActor.close()
    return list
}
