/*
 * Handles a signal-phase response for one traffic signal that earlier parsing produced. The signal
 * object must still be in the manager's signalList, so results for a signal from a replaced list
 * are dropped. Each entry is stored as a triple on the signal, and the signal's state is set
 * before the listener is told.
 */
package com.brisavik.knsdk.guidance.kncitsmanager

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.common.category.toBoolean
import com.brisavik.knsdk.guidance.kncitsmanager.objects.KNCitsDataState
import com.brisavik.knsdk.guidance.kncitsmanager.objects.KNCitsData_TrafSignal
import com.brisavik.knsdk.packet.Packet

internal class SpatsUpdateTask(val response: Packet?, val manager: KNCitsManager, val signal: KNCitsData_TrafSignal) : () -> Unit {
    override fun invoke() {
        // parse response
        val s = ByteReader(response?.bytes!!)

        // The header flag byte and length-prefixed string are read only to move past them.
        s.readByte().toBoolean()
        s.readString(s.readByte())

        // check contains and still valid
        val signals = this.manager.signalList
        if (signals == null || !signals.contains(this.signal)) return

        // parse spats data
        val nSpats = s.readInt()
        val spats = ArrayList<Triple<String, String, Int>>()

        // Each entry is two byte-length-prefixed strings followed by an int; a zero or negative
        // count leaves the list empty.
        for (i in 0 until nSpats) {
            val ld = s.readString(s.readByte())
            val tt = s.readString(s.readByte())
            val third = s.readInt()
            spats.add(Triple(ld,tt,third))
        }

        // add result to signal data
        this.signal.state = KNCitsDataState.KNCitsDataState_OnSight
        this.signal.spats = spats

        val cb = this.manager.listener
        cb?.citsDataUpdated(this.manager, this.signal)
    }
}
