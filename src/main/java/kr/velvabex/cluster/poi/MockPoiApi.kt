/*
 * Serves a fixed set of fake POIs around the caller's position for UI testing, without a server.
 * `nearby` snaps the position to a grid cell centre and places five candidates at set bearings and
 * distances from that centre. It returns only those whose type was requested and that lie within
 * `radiusM` of the actual position. `meta` and `health` return constant values.
 */
package kr.velvabex.cluster.poi

import kotlin.math.floor
import kotlinx.coroutines.delay
import kr.velvabex.cluster.core.model.PoiType
import kr.velvabex.cluster.location.GeoMath

/**
 * 서버 미가동 시 UI 검증용 목업 POI API.
 * 기준점(lat,lon)을 GRID 격자로 내림한 "셀 중심"을 기준으로 방위각 오프셋 거리에 POI를 깔고,
 * 현재 위치 [radiusM] 안에 들어오는 것만 반환 → 이동 시 자연스럽게 갱신됨.
 */
class MockPoiApi : PoiApi {
    /**
     * Cell size in degrees of latitude and longitude; every position in the same cell yields the
     * same POI coordinates.
     */
    private companion object { const val GRID = 0.05 } // ≈5.5km 셀

    private fun nearbyAt(cLat: Double, cLon: Double, bearing: Double, dist: Double): Pair<Double, Double> =
        GeoMath.destination(cLat, cLon, bearing, dist)

    override suspend fun nearby(
        lat: Double, lon: Double, radiusM: Int, types: Set<PoiType>,
    ): NearbyPoiResponse {
        delay(200) // 네트워크 지연 흉내
        // Snaps to the cell centre, e.g. lat 37.52 → floor(750.4)=750 → 37.50 + 0.025 = 37.525;
        // crossing a cell boundary moves every POI.
        val cLat = floor(lat / GRID) * GRID + GRID / 2
        val cLon = floor(lon / GRID) * GRID + GRID / 2
        val candidates = listOf(
            // id, wire, name, bearing, dist, limit, ref, sourceKo
            CandidateSpec("mock-cam-n", "speed_camera", "목업 북측 단속카메라", 0.0, 900.0, 80, 0f, "목업로"),
            CandidateSpec("mock-cam-e", "speed_camera", "목업 동측 단속카메라", 90.0, 1500.0, 60, null, "목업대로"),
            CandidateSpec("mock-sec-s", "section_start", "목업 구간단속 시작", 180.0, 2500.0, 100, 180f, "목업고속도로"),
            CandidateSpec("mock-rest-n", "rest_area", "목업휴게소(상행)", 0.0, 3500.0, null, null, "목업고속도로"),
            CandidateSpec("mock-shelter-w", "drowsy_shelter", "목업 졸음쉼터", 270.0, 2000.0, null, null, "목업국도"),
        )
        // Distance is measured from the real position, not the cell centre, so near a cell edge
        // some candidates fall outside `radiusM`.
        val items = candidates.map { c ->
            val p = nearbyAt(cLat, cLon, c.bearing, c.dist)
            PoiDto(c.id, c.wire, c.name, p.first, p.second, c.limit, c.ref, c.sourceKo)
        }.filter { dto ->
            PoiType.fromWire(dto.type) in types &&
                GeoMath.distanceM(lat, lon, dto.lat, dto.lon) <= radiusM
        }
        return NearbyPoiResponse(true, "mock-1", null, items)
    }

    /**
     * Counts are constants and are not derived from the candidate list in `nearby`.
     */
    override suspend fun meta(): PoiMetaResponse = PoiMetaResponse(
        "mock-1",
        mapOf("speed_camera" to 3, "rest_area" to 1, "drowsy_shelter" to 1),
        "MOCK",
    )

    override suspend fun health(): HealthResponse =
        HealthResponse(ok = true, service = "mock", version = "0")

    // 목업 POI 한 건: 좌표는 셀 중심 기준 방위각/거리로 정한다.
    private data class CandidateSpec(
        val id: String, val wire: String, val name: String,
        val bearing: Double, val dist: Double,
        val limit: Int?, val ref: Float?, val sourceKo: String?,
    )
}
