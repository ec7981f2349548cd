package com.brisavik.knsdk.gpsutil

import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.gps.KNGPSManager
import kotlin.jvm.internal.Ref

/**
 * Route simulation's one-second step: moves the simulated vehicle along the route at the link's
 * speed (capped by maxSpeed when set, or always maxSpeed with samePace), speeding up over the
 * first count steps, and hands the fix to the manager's poll.
 */
internal class SimulTimerTask(val manager: KNGPSManager, val count: Ref.IntRef, val maxSpeed: Int, val samePace: Boolean) : java.util.TimerTask() {
    override fun run() {
        val simulator = manager.routeSimulator ?: return
        val last = simulator.history.lastOrNull()
        val linkSpeed = last?.let { simulator.route.links?.getOrNull(it.getMappedLinkIdx())?.speed } ?: 0
        var speed = if (samePace || linkSpeed <= 0) maxSpeed else if (maxSpeed > 0) Math.min(linkSpeed, maxSpeed) else linkSpeed
        if (count.element > 0) {
            count.element--
            speed = speed * (10 - count.element) / 10
        }
        manager.pendingGpsData = KNGPSData(simulator.simulateBySpeed(speed).gpsMatched)
    }
}
