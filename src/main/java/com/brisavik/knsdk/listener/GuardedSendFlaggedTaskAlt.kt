package com.brisavik.knsdk.listener

import com.brisavik.knsdk.maprender.MapRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Separate entry point with the same body as [GuardedSendFlaggedTask].
 */
fun GuardedSendFlaggedTaskAlt(rt: MapRenderer, args: ChannelRequest): suspend CoroutineScope.() -> Unit = {
    RoutePreparer.routeMutex.withLock {
        RoutePreparer.prepareRoutesAsync(rt, true, args.target, args.options)
    }
}
