/*
 * Matches cleared weak references, pruning dead back-to-front listeners before one is added.
 */
package com.brisavik.knsdk.gesture

import java.lang.ref.WeakReference

object ClearedListenerRefFilter : Function1<WeakReference<*>, Boolean> {
    override fun invoke(reference: WeakReference<*>): Boolean {
        return reference.get() == null
    }
}
