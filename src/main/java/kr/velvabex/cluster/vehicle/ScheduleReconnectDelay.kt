/*
 * Waits, then under the link lock calls connectOrScan only if the link still runs without a GATT.
 */
package kr.velvabex.cluster.vehicle

import kotlinx.coroutines.delay

private suspend fun scheduleReconnectDelay(delayMs: Long, link: TeslaVehicleLiveLink) {
    delay(delayMs)
    synchronized(link.linkLock) {
        if (link.running && link.gatt == null) link.connectOrScan()
    }
}
