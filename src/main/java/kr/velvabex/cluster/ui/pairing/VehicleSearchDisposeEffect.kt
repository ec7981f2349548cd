/*
 * Handles disposal by doing nothing when the effect leaves composition.
 */
package kr.velvabex.cluster.ui.pairing

import androidx.compose.runtime.DisposableEffectResult

internal class VehicleSearchDisposeEffect : DisposableEffectResult {
  override fun dispose() {}
}
