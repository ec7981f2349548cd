/*
 * Disposal result for a Compose effect that removes the given observer from the owner's lifecycle;
 * adding it stays with the caller.
 */
package kr.velvabex.cluster.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PermLifecycleDisposable(
    private val permLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { permLifecycleOwner.lifecycle.removeObserver(observer) }
}
