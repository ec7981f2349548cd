/*
 * Packs the phone role and service mode from the settings, and the VIN from the vehicle profile,
 * into one Triple for TelemetryPoller.
 */
package kr.velvabex.cluster.di

import kr.velvabex.cluster.core.model.ServiceMode
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.vehicle.VehicleProfile

// 설정 + VIN 을 (PhoneRole, ServiceMode, VIN) 으로 결합
internal class RoleVinCombiner {
    /**
     * The VIN is passed through as it is; TelemetryPoller does the trimming and filtering.
     */
    suspend operator fun invoke(
        settings: AppSettings,
        profile: VehicleProfile,
    ): Triple<PhoneRole, ServiceMode, String> =
        Triple(settings.phoneRole, settings.serviceMode, profile.vin)
}
