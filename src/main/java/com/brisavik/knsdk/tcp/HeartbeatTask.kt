/*
 * Timer task that clears its connection's heartbeat slot, then lets sendHeartbeat schedule a
 * replacement.
 */
package com.brisavik.knsdk.tcp

import java.util.TimerTask

class HeartbeatTask(private val owner: TcpConnection) : TimerTask() {
    override fun run() {
        cancel()
        owner.heartbeatTask = null
        TcpConnection.sendHeartbeat(owner)
    }
}
