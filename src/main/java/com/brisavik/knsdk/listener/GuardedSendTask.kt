package com.brisavik.knsdk.listener

import com.brisavik.knsdk.maprender.MapRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Returns a coroutine body that calls [RoutePreparer.prepareRoutesAsync] with the
 * flag set to `false` while holding [RoutePreparer.routeMutex].
 */
fun GuardedSendTask(rt: MapRenderer, args: ChannelRequest): suspend CoroutineScope.() -> Unit = {
    RoutePreparer.routeMutex.withLock {
        RoutePreparer.prepareRoutesAsync(rt, false, args.target, args.options)
    }
}
