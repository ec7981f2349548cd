package com.brisavik.knsdk.listener

import com.brisavik.knsdk.maprender.MapRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Same as [GuardedSendTask] but passes `true` as the flag to
 * [RoutePreparer.prepareRoutesAsync].
 */
fun GuardedSendFlaggedTask(rt: MapRenderer, args: ChannelRequest): suspend CoroutineScope.() -> Unit = {
    RoutePreparer.routeMutex.withLock {
        RoutePreparer.prepareRoutesAsync(rt, true, args.target, args.options)
    }
}
