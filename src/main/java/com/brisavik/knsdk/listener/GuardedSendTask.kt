package com.brisavik.knsdk.listener

import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Returns a coroutine body that calls [prepareRoutesAsync] with the
 * flag set to `false` while holding [getRouteMutex].
 */
fun <A> GuardedSendTask(rt: MapRenderer, args: ChannelRequest<KNRoute, A>): suspend CoroutineScope.() -> Unit = {
    getRouteMutex().withLock {
        prepareRoutesAsync(rt, false, args.routes, args.deferred())
    }
}
