/*
 * Runs the connection's select loop until its thread is interrupted, handing each readable key to
 * onReadable. An IOException from select tears down shared state under the connection's lock and
 * notifies the delegate. Afterwards the open channel and the selector are closed and cleared.
 */
package com.brisavik.knsdk.tcp

import java.io.IOException

class ReadLoop(private val owner: TcpConnection) : Function0<Unit> {
    override fun invoke() {
        try {
            while (!Thread.interrupted()) {
                // With no selector set, the loop spins without blocking and keeps rechecking the
                // interrupt flag.
                val sel = owner.selector ?: continue
                if (sel.select() > 0) {
                    val keys = owner.selector!!.selectedKeys()
                    val it = keys.iterator()
                    while (it.hasNext()) {
                        val key = it.next()
                        // Selected keys must be removed by hand, or the next select reports them
                        // again.
                        it.remove()
                        if (key.isValid) {
                            if (key.isReadable) {
                                owner.onReadable(key)
                            } else if (key.isWritable) {
                                // writes go out directly from send()
                            }
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // Mirrors the teardown in TcpConnection.disconnect.
            synchronized(owner) {
                owner.thread?.interrupt()
                owner.thread = null
                owner.pending = null
                owner.heartbeatTask?.cancel()
                owner.heartbeatTask = null
                owner.timer?.cancel()
                owner.timer = null
            }
            owner.delegate?.tcpDisconnected(owner)
        }
        owner.channel?.let {
            if (it.isOpen) {
                it.close()
                owner.channel = null
            }
        }
        owner.selector?.let {
            try {
                it.close()
            } catch (e: IOException) {
            }
        }
        owner.selector = null
    }
}
