/*
 * Removes the observer from the owner's lifecycle when the Compose effect leaves composition, so
 * it stops receiving events.
 */
package kr.velvabex.cluster.ui.pairing

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposeEffect(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
            lifecycleOwner.lifecycle.removeObserver(observer)
          }
}
