/*
 * Bundles charging, expense, consumable and maintenance records with deleted-ID sets and an
 * optional odometer into one serializable value.
 */
package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding succeeds when any field is absent.
 */
@Serializable
data class CarBookSharedPayload(
    val chargingRecords: List<ChargingRecord> = emptyList(),
    val expenses: List<ExpenseRecord> = emptyList(),
    val consumables: List<ConsumableItem> = emptyList(),
    val maintenanceRecords: List<MaintenanceRecord> = emptyList(),
    val deletedRecordIds: Set<Long> = emptySet(),
    val currentOdometerKm: Int? = null,
    val deletedConsumableIds: Set<String> = emptySet(),
)
