/*
 * Suspends on the channel, discarding events until one matches predicate, then returns that event.
 */
package kr.velvabex.cluster.ble

import kotlinx.coroutines.channels.Channel

internal suspend fun awaitOtaEventBody(
    ch: Channel<String>,
    predicate: (String) -> Boolean,
): String {
    while (true) {
        val ev = ch.receive()
        if (predicate(ev)) return ev
    }
}
