/*
 * Lets a DisposableEffect detach its observer from the owner's lifecycle on dispose; the class
 * never registers the observer itself.
 */
package kr.velvabex.cluster.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class OtaLifecycleDisposable(
    private val otaLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { otaLifecycleOwner.lifecycle.removeObserver(observer) }
}
