/*
 * Builds a suspend coroutine body passing the request's routes and deferred to prepareRoutesAsync
 * with flag true.
 */
package com.brisavik.knsdk.listener

import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Separate entry point with the same body as [GuardedSendFlaggedTask].
 */
fun <A> GuardedSendFlaggedTaskAlt(rt: MapRenderer, args: ChannelRequest<KNRoute, A>): suspend CoroutineScope.() -> Unit = {
    getRouteMutex().withLock {
        // Executed only while the route mutex is held.
        prepareRoutesAsync(rt, true, args.routes, args.deferred())
    }
}
