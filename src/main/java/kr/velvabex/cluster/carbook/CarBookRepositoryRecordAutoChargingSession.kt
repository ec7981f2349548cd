/*
 * Resolves the station for an automatically recorded charging session, then writes its station,
 * operator, unit price, cost and memo into the stored record unless the amount is already settled.
 */
package kr.velvabex.cluster.carbook

import kotlin.math.roundToInt

internal suspend fun CarBookRepository.recordAutoChargingSession(
    fav: FavoriteCharger?,
    chargeType: ChargeType,
    maxPowerKw: Int?,
    lat: Double?,
    lon: Double?,
    id: Long,
    resolver: suspend (Double?, Double?, Boolean) -> ResolvedStationInfo?,
    initialName: String,
) {
    // A thrown resolver error or a null result ends the call with the record unchanged; the flag
    // asks for a supercharger lookup.
    val info = runCatching {
        resolver(lat, lon, chargeType == ChargeType.SUPERCHARGER)
    }.getOrNull() ?: return
    // A favorite charger's name wins; otherwise a blank resolved name falls back to initialName.
    val stationName = fav?.name ?: info.stationName.ifBlank { initialName }
    val operatorName = info.operatorName.ifBlank { fav?.operatorName.orEmpty() }
    // The favorite's charge type overrides the detected one when pricing.
    val resolvedType = fav?.chargeType ?: chargeType
    val (unitPrice, memo) = resolveUnitPrice(stationName, operatorName, resolvedType, maxPowerKw, lat, lon)
    updateChargingRecord(id) { existing ->
        // 알림 자동 기록이거나 메모에 실결제가 있으면 기존 금액을 유지
        val settled = existing.source == RecordSource.NOTI_AUTO || existing.memo.contains("실결제")
        existing.copy(
            stationName = stationName,
            operatorName = operatorName,
            unitPriceWon = if (settled) existing.unitPriceWon else unitPrice,
            costWon = if (settled) existing.costWon else (existing.energyAddedKwh * unitPrice).roundToInt().toLong(),
            memo = if (settled) existing.memo else memo,
        )
    }
}
