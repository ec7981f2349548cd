/*
 * Matches cleared weak references; the tracker prunes dead host listeners with it.
 */
package com.brisavik.knsdk.gesture

import java.lang.ref.WeakReference

object ClearedHostRefFilter : Function1<WeakReference<*>, Boolean> {
    override fun invoke(reference: WeakReference<*>): Boolean {
        return reference.get() == null
    }
}
