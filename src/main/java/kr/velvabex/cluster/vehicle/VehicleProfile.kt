/*
 * Immutable record of the active vehicle, its Tessie key, last battery and range readings, and the
 * garage of earlier vehicles.
 */
package kr.velvabex.cluster.vehicle

/** 연동된 차량 프로필. */
data class VehicleProfile(
    val onboardingCompleted: Boolean = false,
    /** 사용자가 붙인 차량 별칭 (예: 내 모델3). */
    val nickname: String = "",
    val vin: String = "",
    val linkMethod: VehicleLinkMethod = VehicleLinkMethod.NONE,
    /** Tessie API 토큰. */
    val tessieApiKey: String = "",
    /** 마지막 수신 배터리 잔량 (%). 미수신이면 null. */
    val lastBatteryPercent: Int? = null,
    /** 마지막 수신 주행가능거리 (km). 미수신이면 null. */
    val lastRangeKm: Int? = null,
    /** 지금까지 연동했던 차량 목록. */
    val garage: List<SavedVehicle> = emptyList(),
) {
    /**
     * True only when the VIN has exactly 17 characters and a link method is set, so a 17-character
     * VIN with NONE is still unpaired.
     */
    val isPaired: Boolean get() = vin.length == 17 && linkMethod != VehicleLinkMethod.NONE
}
