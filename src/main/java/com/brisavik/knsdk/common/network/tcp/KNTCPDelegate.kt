/*
 * Hears a TCP connection's framed packets and its disconnection.
 */
package com.brisavik.knsdk.common.network.tcp

import com.brisavik.knsdk.tcp.TcpConnection

interface KNTCPDelegate {
    fun received(tcp: TcpConnection, payload: ByteArray)

    fun tcpDisconnected(tcp: TcpConnection)
}
