/*
 * Frames outgoing bytes between STX and ETX on a SocketChannel and rebuilds incoming frames byte
 * by byte for the delegate. ReadLoop drives onReadable. send and sendHeartbeat write under the
 * object's monitor and re-arm a 15-second heartbeat. disconnect clears thread, partial frame,
 * heartbeat and timer under that monitor before telling the delegate.
 */
package com.brisavik.knsdk.tcp

import android.os.Handler
import android.os.Looper
import com.brisavik.knsdk.common.network.tcp.KNTCPDelegate
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.Timer
import java.util.TimerTask

// Frames on the wire are delimited by STX (0x02) and ETX (0x03).
class TcpConnection(val host: String, val port: Int) {

    var delegate: KNTCPDelegate? = null
    var selector: Selector? = null
    var channel: SocketChannel? = null
    var thread: Thread? = null
    /**
     * Bytes of the frame being assembled; null outside a frame, so bytes before an STX are
     * dropped.
     */
    var pending: ArrayList<Byte>? = null
    var timer: Timer? = null
    /**
     * Only the latest scheduled heartbeat task is kept here; each reschedule cancels the previous
     * one first.
     */
    var heartbeatTask: TimerTask? = null

    companion object {
        // Sends an empty frame and reschedules the heartbeat every 15 seconds.
        @JvmStatic
        fun sendHeartbeat(tcp: TcpConnection) {
            synchronized(tcp) {
                if (tcp.channel?.isConnected == true) {
                    val buf = ByteBuffer.allocate(2)
                    try {
                        buf.clear()
                        buf.put(0x02.toByte())
                        buf.put(0x03.toByte())
                        buf.flip()
                        tcp.channel?.write(buf)
                    } catch (e: IOException) {
                        tcp.disconnect()
                    } finally {
                        buf.clear()
                        tcp.heartbeatTask?.cancel()
                        val task = HeartbeatTask(tcp)
                        tcp.heartbeatTask = task
                        tcp.timer?.schedule(task, 15000L, 15000L)
                    }
                }
            }
        }

        private fun deliverPacket(tcp: TcpConnection, payload: ByteArray) {
            tcp.delegate?.received(tcp, payload)
        }
    }

    fun onReadable(key: SelectionKey) {
        val ch = key.channel() as SocketChannel
        val buf = ByteBuffer.allocate(0x400)
        try {
            // A negative count means the peer closed the stream.
            if (ch.read(buf) < 0) {
                key.cancel()
                ch.close()
                disconnect()
                return
            }
            buf.flip()
            // Copies just the bytes read, e.g. 5 of the 1024-byte buffer.
            val bytes = buf.array().copyOf(buf.limit())
            if (bytes.isNotEmpty()) {
                for (byte in bytes) {
                    val b = byte.toInt()
                    when (b) {
                        // An STX drops any unfinished frame and opens a new one.
                        2 -> pending = ArrayList()
                        3 -> {
                            pending?.let {
                                if (it.isNotEmpty()) {
                                    delegate?.let { _ ->
                                        val payload = it.toByteArray()
                                        pending = null
                                        // Posting to the main looper runs the delegate's received
                                        // callback on the UI thread, not the read thread.
                                        val handler = Handler(Looper.getMainLooper())
                                        handler.post { deliverPacket(this, payload) }
                                    }
                                }
                            }
                        }
                        else -> pending?.add(byte)
                    }
                }
            }
        } catch (e: IOException) {
            disconnect()
        } finally {
            buf.clear()
        }
    }

    fun disconnect() {
        synchronized(this) {
            // If that thread is blocked in Selector.select, the interrupt makes select return.
            thread?.interrupt()
            thread = null
            pending = null
            heartbeatTask?.cancel()
            heartbeatTask = null
            timer?.cancel()
            timer = null
        }
        delegate?.tcpDisconnected(this)
    }

    fun send(aData: ByteArray) {
        synchronized(this) {
            if (channel?.isConnected == true) {
                // Two extra bytes hold STX and ETX, e.g. 10 data bytes need 12.
                val buf = ByteBuffer.allocate(aData.size + 2)
                try {
                    buf.clear()
                    buf.put(0x02.toByte())
                    buf.put(aData)
                    buf.put(0x03.toByte())
                    buf.flip()
                    while (buf.hasRemaining()) {
                        // Writes may take only part of the buffer, so this loops; it stops early
                        // only if channel becomes null.
                        if (channel?.write(buf) == null) break
                    }
                } catch (e: IOException) {
                    disconnect()
                } finally {
                    buf.clear()
                    heartbeatTask?.cancel()
                    // The task cancels itself on first run and sendHeartbeat schedules a new one;
                    // if the channel is no longer connected then, heartbeats stop.
                    val task = object : TimerTask() {
                        override fun run() {
                            cancel()
                            heartbeatTask = null
                            sendHeartbeat(this@TcpConnection)
                        }
                    }
                    heartbeatTask = task
                    timer?.schedule(task, 15000L, 15000L)
                }
            }
        }
    }
}
