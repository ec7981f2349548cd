/*
 * Sends markerStateFlag to a fresh route actor, waits for its reply and closes it, then marks one
 * label set of the layer as changed.
 */
package com.brisavik.knsdk.label

import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.listener.createRouteActor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.setFlagRequest(groupLabelDirector: RouteArrowLayer, isStandardFlagEnabled: Boolean, markerStateFlag: Int) {
    val routeActor = createRouteActor<Any>(groupLabelDirector.absRenderer)
    val routeRequest = CompletableDeferred<Any>()
    // True sends code 81, false sends 80.
    routeActor.send(ChannelRequest(
        if (isStandardFlagEnabled) 81 else 80, value = routeRequest, stateValue = markerStateFlag
    ))
    routeRequest.await()
    routeActor.close()

    // The same flag picks which changed marker is set, and it is set only after the reply.
    if(isStandardFlagEnabled)
    {
        groupLabelDirector.subChanged = true
    }else{
        groupLabelDirector.mainChanged = true
    }

}
