/*
 * Stores one linked vehicle as a serializable record that keeps its link method as a plain string.
 * Computed properties turn that string back into a VehicleLinkMethod and choose a display label.
 * The defaults let records that lack newer fields still deserialize.
 */
package kr.velvabex.cluster.vehicle

import kotlinx.serialization.Serializable

/**
 * One vehicle the user has linked.
 *
 * - [vin] is the vehicle's VIN.
 * - [nickname] e.g. "내 테슬라"; may be blank.
 * - [linkMethod] the [VehicleLinkMethod] name, stored as its name string.
 * - [tessieApiKey] the Tessie API key; blank when unused.
 * - [carModel]/[carColor] free text; may be blank.
 */
@Serializable
data class SavedVehicle(
    val vin: String,
    val nickname: String = "",
    val linkMethod: String = "NONE",
    val tessieApiKey: String = "",
    val carModel: String = "",
    val carColor: String = "",
    val addedAtMs: Long = 0L,
    val archived: Boolean = false,
    // Epoch-ms time this vehicle was last seen; 0 = never.
    val lastSeenAtMs: Long = 0L,
    // Epoch-ms time until which alerts for this vehicle are snoozed.
    val snoozeUntilMs: Long = 0L,
) {
    /**
     * Compares each entry's name to linkMethod exactly, so case matters. A string that matches no
     * entry falls back to NONE instead of throwing.
     */
    val method: VehicleLinkMethod
        get() = VehicleLinkMethod.entries.firstOrNull { it.name == linkMethod } ?: VehicleLinkMethod.NONE

    /** Display label: nickname, or a neutral placeholder when the nickname is blank. */
    val label: String get() = if (nickname.isBlank()) "내 테슬라" else nickname
}
