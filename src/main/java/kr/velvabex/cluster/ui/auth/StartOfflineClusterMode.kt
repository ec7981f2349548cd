/*
 * Switches the phone into the cluster-display role without a server login and restarts the
 * dual-phone link in that role.
 */
package kr.velvabex.cluster.ui.auth

import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.vehicle.VehicleProfile

/** Bypasses server login and starts the cluster display in offline mode. */
internal suspend fun clusterPhoneStartFlow(c: AppContainer) {
    c.settingsRepo.update { it.withPhoneRole(PhoneRole.CLUSTER_DISPLAY) }
    // Marks vehicle onboarding done, so the cluster phone skips vehicle pairing.
    c.vehicleRepository.save { it.copy(onboardingCompleted = true) }
    c.authRepository.enterOfflineClusterMode()
    c.dualPhoneLink.onUserTouchWake()
    c.dualPhoneLink.forceRestart(PhoneRole.CLUSTER_DISPLAY)
}
