package kr.velvabex.cluster.carbook

import java.util.Objects

/** 주행거리는 50km 단위로 묶어 해시에 반영. */
fun CarBookState.sharedSyncContentHash(): Int = Objects.hash(
    chargingRecords,
    expenses,
    maintenanceRecords,
    consumables,
    deletedRecordIds,
    deletedConsumableIds,
    (currentOdometerKm ?: 0) / 50,
)

/** 설정·단가·결제수단·백업 메타 등은 prev의 값을 유지. */
fun CarBookState.carryUserWideSettingsFrom(prev: CarBookState): CarBookState = copy(
    unitPrices = prev.unitPrices,
    cpoTariffs = prev.cpoTariffs,
    favoriteChargers = prev.favoriteChargers,
    autoPaymentCaptureEnabled = prev.autoPaymentCaptureEnabled,
    paymentNotificationPackages = prev.paymentNotificationPackages,
    tariffsUpdatedAt = prev.tariffsUpdatedAt,
    tariffsSource = prev.tariffsSource,
    googleBackup = prev.googleBackup,
    customCategories = prev.customCategories,
    paymentMethods = prev.paymentMethods,
    naverPayMatchKeywords = prev.naverPayMatchKeywords,
)
