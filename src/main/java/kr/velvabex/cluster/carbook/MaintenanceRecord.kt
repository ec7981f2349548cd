package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

/** 정비·소모품 교체 등 유지비 기록. */
@Serializable
data class MaintenanceRecord(
    val id: Long,
    val dateEpochMs: Long,
    val consumableId: String? = null,
    val itemName: String,
    val costWon: Long = 0L,
    val odometerKm: Int? = null,
    val shopName: String = "",
    val memo: String = "",
    val paymentMethod: String = "",
    val updatedAtMs: Long = 0L,
)
