/*
 * Fills in station and operator names for non-manual charging records from their coordinates,
 * calling the resolver at most once per rounded location and charger type.
 */
package kr.velvabex.cluster.carbook

internal suspend fun CarBookRepository.resolveStationsFromDbAsync(
    distinctTargets: List<Triple<Long, Double, Double>>,
    resolver: suspend (Double?, Double?, Boolean) -> ResolvedStationInfo?,
) {
    val coordCache = mutableMapOf<String, ResolvedStationInfo?>()
    for ((id, lat, lon) in distinctTargets) {
        // Targets whose record is no longer in state are skipped.
        val ec = _state.value.chargingRecords.firstOrNull { it.id == id } ?: continue
        if (ec.source == RecordSource.MANUAL) continue
        val isSC = ec.chargeType == ChargeType.SUPERCHARGER
        // 좌표(소수점 4자리)와 슈퍼차저 여부로 조회 결과를 캐시
        val cacheKey = "%.4f,%.4f,$isSC".format(lat, lon)
        // Using containsKey rather than a null check makes cached null results count as hits, so a
        // failed lookup is not retried for the same key.
        val info = if (coordCache.containsKey(cacheKey)) {
            coordCache[cacheKey]
        } else {
            val v = runCatching { resolver(lat, lon, isSC) }.getOrNull()
            coordCache[cacheKey] = v; v
        }
        // Updates only when at least one name came back non-blank; each name is cut to 30 or 24
        // characters and keeps its old value if blank.
        if (info != null && (info.stationName.isNotBlank() || info.operatorName.isNotBlank())) {
            updateChargingRecord(id) {
                it.copy(
                    stationName = info.stationName.take(30).ifBlank { it.stationName },
                    operatorName = info.operatorName.take(24).ifBlank { it.operatorName },
                )
            }
        }
    }
}
