/*
 * Matches weak references whose referent is gone, so removeAll can prune them.
 */
package com.brisavik.knsdk.gesture

import java.lang.ref.WeakReference

object NullRefFilter : Function1<WeakReference<*>, Boolean> {
    override fun invoke(reference: WeakReference<*>): Boolean {
        return reference.get() == null
    }
}
