/*
 * Builds a suspend coroutine body passing the request's routes and deferred to prepareRoutesAsync
 * with flag false.
 */
package com.brisavik.knsdk.listener

import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Separate entry point with the same body as [GuardedSendTask].
 */
fun <A> GuardedSendTaskAlt(rt: MapRenderer, args: ChannelRequest<KNRoute, A>): suspend CoroutineScope.() -> Unit = {
    getRouteMutex().withLock {
        // Executed only while the route mutex is held.
        prepareRoutesAsync(rt, false, args.routes, args.deferred())
    }
}
