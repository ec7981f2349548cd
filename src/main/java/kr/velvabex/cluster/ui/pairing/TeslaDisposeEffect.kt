/*
 * Handles disposal by stopping all Tesla BLE activity and then, depending on the stored pairing
 * state and phone role, restarting the Tesla live link.
 */
package kr.velvabex.cluster.ui.pairing

import androidx.compose.runtime.DisposableEffectResult
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.di.AppContainer

internal class TeslaDisposeEffect(
  private val container: AppContainer,
) : DisposableEffectResult {
  override fun dispose() {
            container.teslaBleManager.stopAll()
            // The profile and settings are read when disposal runs, not when the effect was
            // created.
            val profile = container.vehicleRepository.profile.value
            val appSettings = container.settingsRepo.settings.value
            // Resume the live link for a paired vehicle unless this phone only shows the cluster.
            if (profile.isPaired && appSettings.phoneRole != PhoneRole.CLUSTER_DISPLAY) {
              container.teslaLiveLink.start(profile.vin)
            }
          }
}
