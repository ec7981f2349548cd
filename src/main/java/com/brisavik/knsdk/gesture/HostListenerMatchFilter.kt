/*
 * Matches references to this host listener by identity, and any cleared reference, so one
 * removeAll drops both.
 */
package com.brisavik.knsdk.gesture

import java.lang.ref.WeakReference

class HostListenerMatchFilter(
    private val listener: HostActivityListener
) : Function1<WeakReference<*>, Boolean> {
    override fun invoke(reference: WeakReference<*>): Boolean {
        val existingListener = reference.get()
        return existingListener == null || existingListener === listener
    }
}
