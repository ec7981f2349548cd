/*
 * Copies the renderer's visible user location into the sub or main anchor of a RouteArrowLayer,
 * chosen by isPrimaryTab, then runs one request through a fresh route actor.
 */
package com.brisavik.knsdk.label

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.listener.createRouteActor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Stores the visible user location as the anchor, then sends the request and waits for its reply.
internal suspend fun CoroutineScope.syncUserLocationCoroutine(isPrimaryTab: Boolean, routeArrowLayer: RouteArrowLayer): Boolean {


    if(isPrimaryTab)
    {
        // Writes to an anchor happen under the lock of its paired target, so they never overlap;
        // if the location is hidden or absent, the old anchor stays.
        synchronized(routeArrowLayer.subTarget ) {
            routeArrowLayer?.absRenderer?.userLocation?.let {
                if(it.isVisible)
                    routeArrowLayer?.subAnchor = FloatPoint(it.coordinate.x, it.coordinate.y)
            }
        }
        val routeActor = createRouteActor<Any>(routeArrowLayer.absRenderer)
        val routeRequest = CompletableDeferred<Any>()
        routeActor.send(ChannelRequest(289, value = routeRequest))
        // The actor is closed only after the reply arrives, so it answers before it shuts down;
        // the Boolean returned is close's own result.
        routeRequest.await()
        return routeActor.close()

    }
    else {
        synchronized(routeArrowLayer.mainTarget ) {
            routeArrowLayer?.absRenderer?.userLocation?.let {
                if(it.isVisible)
                    routeArrowLayer?.mainAnchor = FloatPoint(it.coordinate.x, it.coordinate.y)
            }
        }
        val routeActor = createRouteActor<Any>(routeArrowLayer.absRenderer)
        val routeRequest = CompletableDeferred<Any>()
        routeActor.send(ChannelRequest(33, value = routeRequest))
        routeRequest.await()
        return routeActor.close()
    }


}
