package com.brisavik.knsdk.listener

import com.brisavik.knsdk.maprender.MapRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Separate entry point with the same body as [GuardedSendTask].
 */
fun GuardedSendTaskAlt(rt: MapRenderer, args: ChannelRequest): suspend CoroutineScope.() -> Unit = {
    RoutePreparer.routeMutex.withLock {
        RoutePreparer.prepareRoutesAsync(rt, false, args.target, args.options)
    }
}
