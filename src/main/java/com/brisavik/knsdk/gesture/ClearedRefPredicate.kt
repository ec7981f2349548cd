/*
 * Returns true once a weak reference's referent is gone, like the other cleared-reference filters.
 */
package com.brisavik.knsdk.gesture

import java.lang.ref.WeakReference

object ClearedRefPredicate : Function1<WeakReference<*>, Boolean> {
    override fun invoke(reference: WeakReference<*>): Boolean {
        return reference.get() == null
    }
}
