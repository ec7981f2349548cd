/*
 * Passes only OTA:-prefixed values to eventCh.
 */
package kr.velvabex.cluster.ble

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/** ★ OTA: 신호만 따로 채널로 넘기는 collector (블록없는 즉시 반환) */
internal class Esp32OtaEventCollector(
    private val eventCh: Channel<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value.startsWith("OTA:")) {
            // trySend never suspends; if the channel is full or closed, the event is dropped.
            eventCh.trySend(value)
        }
    }
}
