/*
 * Holds one route-aware charger recommendation and turns its fields into Korean display text.
 * typeBadge and availabilityLabel each build a fragment. richSubtitle joins those
 * fragments with the optional floor, parking and distance parts into one line separated by " · ".
 */
package kr.velvabex.cluster.ai

/**
 * Route-aware recommended charger.
 * Rich display info: type, availability, floor, parking, detour, links.
 */
data class RecommendedCharger(
    val statId: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val addr: String,
    val maxOutputKw: Int,
    val availableCount: Int,        // negative = unknown
    val totalCount: Int,
    val matchedTypes: List<String>,
    val distanceFromStartKm: Double,
    val detourKm: Double,
    val isStaticSupercharger: Boolean = false,
    val scVersion: String = "",     // "V3", "V2", etc.
    // ── 파킹 정보 ──
    val floorLocation: String = "",       // 충전소 위치
    val isFreeParking: Boolean = false,   // 완전 무료 주차
    val graceMinutes: Int = -1,           // 무료 주차 시간 (분, -1=미확인)
    val feePerMinKrw: Int = -1,           // 추가 주차 요금 (원/분)
    val parkingSummary: String = "",      // 주차 요금 요약 텍스트
    val estChargeMin: Int = 15,           // 예상 충전 시간 추정
    // ── 지도 링크 ──
    val naverPlaceUrl: String = "",
    val kakaoPlaceUrl: String = "",
    // ── Fallback 선정 이유 ──
    val fallbackReason: String = "",      // 빈 문자열 = 정상 선정, 값 있음 = Fallback 선정
) {
    // ── UI display helpers ──

    /** Short charger type badge (e.g. "슈퍼차저 V4", "DC콤보") */
    val typeBadge: String get() = when {
        // SUPERCHARGER is checked before NACS, so a charger that matches both gets the
        // supercharger badge. A blank scVersion drops the version suffix.
        matchedTypes.contains("SUPERCHARGER") ->
            if (scVersion.isNotBlank()) "슈퍼차저 $scVersion" else "슈퍼차저"
        matchedTypes.contains("NACS") -> "NACS"
        else -> "DC콤보"
    }

    /** Availability summary (e.g. "2/4대 여유 · 350kW") */
    val availabilityLabel: String get() {
        // Static superchargers and a negative availableCount (unknown) show only the total, e.g.
        // totalCount 4 and maxOutputKw 250 give "총 4기 · 250kW".
        return if (isStaticSupercharger || availableCount < 0) {
            "총 ${totalCount}기 · ${maxOutputKw}kW"
        } else {
            "${availableCount}/${totalCount}대 여유 · ${maxOutputKw}kW"
        }
    }

    /** One-line subtitle: type · availability · floor · parking · detour */
    val richSubtitle: String get() {
        val parts = mutableListOf<String>()
        parts.add(typeBadge)
        parts.add(availabilityLabel)
        if (floorLocation.isNotBlank()) parts.add(floorLocation)
        if (parkingSummary.isNotBlank()) parts.add(parkingSummary)
        // A positive detour replaces the distance from the start. A zero or negative detour shows
        // e.g. "12.5km 앞". Doubles use Kotlin's default formatting, so 3.0 prints as "3.0km".
        if (detourKm > 0.0) {
            parts.add("우회 ${detourKm}km")
        } else {
            parts.add("${distanceFromStartKm}km 앞")
        }
        // Example result: "DC콤보 · 2/4대 여유 · 350kW · B2 · 우회 1.2km".
        return parts.joinToString(" · ")
    }
}
