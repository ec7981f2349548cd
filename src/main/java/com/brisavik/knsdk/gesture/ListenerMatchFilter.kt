/*
 * Matches this back-to-front listener by identity, plus cleared references, so removeAll drops
 * both together.
 */
package com.brisavik.knsdk.gesture

import java.lang.ref.WeakReference

class ListenerMatchFilter(
    private val listener: BackToFrontListener
) : Function1<WeakReference<*>, Boolean> {
    override fun invoke(reference: WeakReference<*>): Boolean {
        val existingListener = reference.get()
        return existingListener == null || existingListener === listener
    }
}
