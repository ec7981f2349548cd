/*
 * Gets a hash map from a fresh route actor via request 51, and closes the actor after the reply
 * arrives.
 */
package com.brisavik.knsdk.label

import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.listener.createRouteActor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchMapRequest(groupLabelDirector: RouteArrowLayer): HashMap<Any, Any>? {
    val routeActor = createRouteActor<Any>(groupLabelDirector.absRenderer)
    val routeRequest = CompletableDeferred<Any>()
    routeActor.send(ChannelRequest(51, value = routeRequest))
    val result = routeRequest.await()
    // A null reply yields null; this cast does not check key and value types.
    val map = result as HashMap<Any, Any>?
    routeActor.close()
    return map
}
