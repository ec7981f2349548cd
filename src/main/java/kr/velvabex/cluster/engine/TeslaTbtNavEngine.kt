/*
 * Adapts a fixed-width traffic bar to trip progress. Columns already driven become underscores,
 * and the part of the original bar that matches the remaining distance is resampled to fill the
 * columns left over.
 */
package kr.velvabex.cluster.engine

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.location.GeoMath
import org.json.JSONArray
import org.json.JSONObject

/**
 * 교통 막대 진행 조정 — 이미 지난 구간은 `_` 로 채우고, 남은 비율에 해당하는 원본 막대 뒷부분을
 * 남은 칸 수에 맞춰 늘이거나 줄여 붙인다.
 * [fetchTotalKm] 가 없거나 0.05 이하, [remainingDistKm] 가 없거나 음수, 또는 막대가 비었으면 원본을 그대로 돌려준다.
 */
fun progressTrafficBar(
    rawBar: String,
    remainingDistKm: Double?,
    fetchTotalKm: Double?,
    tripTotalKm: Double?,
): String {
    val width = rawBar.length
    val total = fetchTotalKm?.takeIf { it > 0.05 } ?: return rawBar
    val remainKm = remainingDistKm?.takeIf { it >= 0 } ?: return rawBar
    if (width == 0) return rawBar
    // 전체 거리는 fetchTotal 보다 작아지지 않게 한다.
    val denom = maxOf(tripTotalKm ?: total, total)
    // 지난 비율은 최대 0.92 로, 칸 수는 최대 width - 1 로 제한해 남은 칸이 항상 하나 이상 남는다.
    val grey = ((1.0 - remainKm / denom).coerceIn(0.0, 0.92) * width).toInt().coerceIn(0, width - 1)
    val remainCols = width - grey
    // 원본 막대 중 남은 거리(fetchTotal 기준)에 해당하는 시작 칸.
    val windowStartK = ((1.0 - (remainKm / total).coerceIn(0.0, 1.0)) * width).toInt().coerceIn(0, width - 1)
    val winBars = rawBar.substring(windowStartK)
    // Nearest-index sampling stretches or shrinks the window. If the trip total were 20, grey
    // would be 8 and the 2 columns left would take window indices 0 and 1.
    val trimmed = CharArray(remainCols) { i -> winBars[i * winBars.length / remainCols] }.concatToString()
    return "_".repeat(grey) + trimmed
}

/**
 * 목적지·경유지 기준으로 NAS 경로를 받아 TBT 안내를 계산하는 엔진.
 */
class TeslaTbtNavEngine(
    private val settingsRepo: SettingsRepository,
    private val scope: CoroutineScope,
) {
    @Volatile private var targetDestName: String = ""
    @Volatile private var targetDestLat: Double = Double.NaN
    @Volatile private var targetDestLon: Double = Double.NaN

    /** 자유 텍스트 목적지 지오코딩 결과 캐시 */
    @Volatile private var geocodedDestName: String = ""
    @Volatile private var geocodedLat: Double = Double.NaN
    @Volatile private var geocodedLon: Double = Double.NaN
    private var geocodeJob: Job? = null
    @Volatile private var lastGeocodeAttemptMs: Long = 0L

    @Volatile private var steps: List<TbtStep> = emptyList()
    @Volatile private var polyline: List<Pair<Double, Double>> = emptyList()
    @Volatile private var currentStepIdx: Int = 0
    @Volatile private var minDistToCurrentStepM: Double = Double.MAX_VALUE
    private var fetchJob: Job? = null
    @Volatile private var lastFetchAtMs: Long = 0L
    @Volatile private var lastEvalLat: Double = Double.NaN
    @Volatile private var lastEvalLon: Double = Double.NaN

    /** 수동 목적지 고정 — 만료 전까지 차량 목적지보다 우선 */
    @Volatile private var manualOverrideName: String? = null
    @Volatile private var manualOverrideLat: Double = Double.NaN
    @Volatile private var manualOverrideLon: Double = Double.NaN
    @Volatile private var manualOverrideUntilMs: Long = 0L

    @Volatile private var totalRouteDistanceKm: Double? = null
    /**
     * 출발지→최종 목적지 원거리(km). [totalRouteDistanceKm]은 현재 구간(via 포함) 남은 거리라
     * 이동하며 줄어드는데, 이 값은 최종 목적지가 바뀌기 전까지만 키우는 max로 유지해
     * "전체 진행률(%)"을 이동 내내 안정적으로 계산한다.
     */
    private var tripTotalKm: Double? = null
    private var tripTotalDestKey: String = ""
    @Volatile private var totalRouteDurationMin: Int? = null
    @Volatile private var routeTollFareWon: Int? = null
    @Volatile private var trafficSegments: List<RouteTrafficSegment> = emptyList()
    @Volatile private var routeTrafficBar: String? = null
    @Volatile private var routeLabel: String = ""
    @Volatile private var aiRouteReason: String = ""
    @Volatile private var routeIncidents: List<RouteTpegIncident> = emptyList()

    @Volatile private var offRouteBearingSinceMs: Long = 0L

    fun currentTrafficSegments(): List<RouteTrafficSegment> = trafficSegments
    fun currentRouteIncidents(): List<RouteTpegIncident> = routeIncidents
    fun currentRouteLabel(): String = routeLabel
    fun currentAiRouteReason(): String = aiRouteReason

    /** 경로상 현재 위치에서 30m~1.5km 안의 가장 가까운 인시던트. */
    fun findNearestTpegIncident(curLat: Double?, curLon: Double?): ActiveTpegAlert? {
        if (curLat == null || curLon == null) return null
        val list = routeIncidents
        if (list.isEmpty()) return null
        val hit = list.mapNotNull { inc ->
            val d = GeoMath.distanceM(curLat, curLon, inc.lat, inc.lon)
            if (d in 30.0..1500.0) inc to d else null
        }.minByOrNull { it.second } ?: return null
        val distM = ((hit.second / 10).roundToInt() * 10).coerceAtLeast(10)
        return ActiveTpegAlert(type = hit.first.type, distanceM = distM, msg = hit.first.msg.ifBlank { (hit.first.roadName + " " + hit.first.type + "").trim() })
    }

    /**
     * 현재 구간 이후 150m~2.5km 안에 있는 첫 혼잡 구간의 거리·속도(km/h)·도로명을 반환.
     */
    fun findUpcomingCongestion(lat: Double?, lon: Double?): UpcomingCongestion? {
        if (lat == null || lon == null || !lat.isFinite() || !lon.isFinite()) return null
        val segs = trafficSegments
        if (segs.isEmpty()) return null

        // 현재 위치가 어느 구간에 가장 가까운지 찾기
        var curSegIdx = 0
        var minCurDist = Double.MAX_VALUE
        for (i in segs.indices) {
            val pts = segs[i].coords
            val step = (pts.size / 4).coerceAtLeast(1)
            for (p in pts.indices step step) {
                val d = GeoMath.distanceM(lat, lon, pts[p].first, pts[p].second)
                if (d < minCurDist) { minCurDist = d; curSegIdx = i }
            }
        }

        // 현재 구간부터 누적 거리를 더해 가며 다음 혼잡 구간 탐색
        var accDistM = 0.0
        for (i in curSegIdx until segs.size) {
            val seg = segs[i]
            val pts = seg.coords
            if (i > curSegIdx && seg.level.equals("", ignoreCase = true)) {
                val distM = accDistM.roundToInt()
                // 150m~2500m 범위만 안내
                if (distM in 150..2500) {
                    return UpcomingCongestion(
                        distanceM = distM,
                        avgSpeedKmh = seg.speedKmh.coerceIn(5, 30),
                        roadName = seg.roadName.ifBlank { "" },
                    )
                } else if (distM > 2500) {
                    return null // 너무 멀면 포기
                }
            }
            if (pts.size >= 2) {
                val startPt = if (i == curSegIdx) Pair(lat, lon) else pts.first()
                accDistM += GeoMath.distanceM(startPt.first, startPt.second, pts.last().first, pts.last().second)
            }
        }
        return null
    }

    fun clear() {
        fetchJob?.cancel(); fetchJob = null
        geocodeJob?.cancel(); geocodeJob = null
        steps = emptyList()
        polyline = emptyList()
        trafficSegments = emptyList()
        routeLabel = ""
        aiRouteReason = ""
        routeIncidents = emptyList()
        routeTrafficBar = null
        totalRouteDistanceKm = null
        tripTotalKm = null; tripTotalDestKey = ""
        totalRouteDurationMin = null
        routeTollFareWon = null
        currentStepIdx = 0
        targetDestLat = Double.NaN
        targetDestLon = Double.NaN
        targetDestName = ""
        minDistToCurrentStepM = Double.MAX_VALUE
        offRouteBearingSinceMs = 0L
        lastEvalLat = Double.NaN; lastEvalLon = Double.NaN
        geocodedDestName = ""; geocodedLat = Double.NaN; geocodedLon = Double.NaN
        // 경유지 팝업 상태 초기화
        activeWaypointName = ""
        activeWaypointLat = Double.NaN
        activeWaypointLon = Double.NaN
        waypointPendingFetch = false
        minDistSeenToWaypointM = Double.MAX_VALUE
        _activeWaypointName.value = null
    }

    // 경유지(거점) 상태만 초기화
    private fun resetWaypointFields() {
        activeWaypointName = ""
        activeWaypointLat = Double.NaN
        activeWaypointLon = Double.NaN
        waypointPendingFetch = false
        minDistSeenToWaypointM = Double.MAX_VALUE
        _activeWaypointName.value = null
    }

    fun applyWaypointOverride(
        viaName: String,
        viaLat: Double,
        viaLon: Double,
        finalDestName: String? = null,
        finalDestLat: Double? = null,
        finalDestLon: Double? = null,
        curLat: Double? = null,
        curLon: Double? = null,
    ): Boolean {
        // 최종 목적지: 외부에서 제공된 좌표 → 현재 해석된 목적지 좌표 순으로 해석
        val resolvedDest = when {
            finalDestLat != null && finalDestLon != null &&
                !finalDestLat.isNaN() && !finalDestLon.isNaN() &&
                (finalDestLat != 0.0 || finalDestLon != 0.0) ->
                finalDestLat to finalDestLon
            else -> resolvedDestinationCoords()
        }
        if (resolvedDest == null) {
            // 최종 목적지 좌표 불명 → 거점을 단일 목적지로 폴백
            applyManualDestinationOverride(viaName, viaLat, viaLon, curLat, curLon)
            return false
        }
        val cleanVia = viaName.trim().ifBlank { "" }
        val cleanFinal = finalDestName?.trim()?.ifBlank { null } ?: targetDestName.ifBlank { "" }
        val now = System.currentTimeMillis()
        // 거점 팝업 표시
        activeWaypointName = cleanVia
        activeWaypointLat = viaLat
        activeWaypointLon = viaLon
        minDistSeenToWaypointM = Double.MAX_VALUE
        _activeWaypointName.value = cleanVia
        // 목적지 = 최종 목적지 (거점 통과 후 다음 구간으로 자동 승계)
        targetDestName = cleanFinal
        targetDestLat = resolvedDest.first
        targetDestLon = resolvedDest.second
        manualOverrideName = cleanFinal
        manualOverrideLat = resolvedDest.first
        manualOverrideLon = resolvedDest.second
        manualOverrideUntilMs = now + 10_800_000L
        // 경로 라벨에 경유지명 반영
        routeLabel = "" + cleanVia
        // 경유지 포함 경로를 백엔드에 즉시 요청
        if (curLat != null && curLon != null && curLat != 0.0 && curLon != 0.0) {
            waypointPendingFetch = false
            triggerRouteFetch(curLat, curLon, resolvedDest.first, resolvedDest.second, now, true, force = true)
        } else {
            // 좌표를 아직 모르면 updateAndResolve가 경로를 구축할 때 대기 플래그로 자동 삽입
            waypointPendingFetch = true
        }
        return true
    }

    /**
     * AI 가 고른 경유 충전소로 안내: 현재 위치 주변 추천 충전소 목록에서 [stncId] 를 찾아 경유지로 건다.
     * 위치를 모르거나 충전소를 찾지 못하면 [onError] 를 메인 스레드에서 부른다.
     */
    fun startWaypointNavigation(stncId: String, onError: (String) -> Unit) {
        val curLat = lastEvalLat
        val curLon = lastEvalLon
        scope.launch(Dispatchers.IO) {
            val settings = settingsRepo.settings.value
            val baseUrl = (settings.activeBaseUrl ?: settings.nasBaseUrl).trimEnd('/')
            val station = if (curLat.isNaN() || curLon.isNaN()) null else runCatching {
                val types = settings.preferredChargerTypes.joinToString(",") { it.name }
                val conn = URL("$baseUrl/api/v1/ev-chargers/recommend?startLat=$curLat&startLon=$curLon&maxReachKm=30&types=$types")
                    .openConnection() as HttpURLConnection
                conn.connectTimeout = 5_000; conn.readTimeout = 7_000
                try {
                    val items = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optJSONArray("items")
                    (0 until (items?.length() ?: 0)).mapNotNull { items!!.optJSONObject(it) }.firstOrNull { it.optString("statId") == stncId }
                } finally {
                    conn.disconnect()
                }
            }.getOrNull()
            if (station == null) {
                withContext(Dispatchers.Main) { onError(if (curLat.isNaN()) "현재 위치를 아직 모릅니다." else "경유 충전소를 찾지 못했습니다.") }
                return@launch
            }
            applyWaypointOverride(station.optString("name"), station.optDouble("lat"), station.optDouble("lon"), curLat = curLat, curLon = curLon)
        }
    }

    /** 주변 지도(경유 후보) 버튼을 보일 수 있는지: 안내 중인 경로가 있고, [requireInRange] 면 현재 위치가 경로 가까이 있을 때. */
    fun canShowNearbyMap(requireInRange: Boolean = true): Boolean {
        val poly = polyline
        if (poly.isEmpty() || resolvedDestinationCoords() == null) return false
        if (!requireInRange) return true
        if (lastEvalLat.isNaN() || lastEvalLon.isNaN()) return false
        return poly.any { GeoMath.distanceM(lastEvalLat, lastEvalLon, it.first, it.second) <= 3_000.0 }
    }

    /** UI에서 관찰하는 현재 거점(경유지) 이름. */
    fun activeWaypointName(): String? = _activeWaypointName.value

    fun clearWaypoint(curLat: Double? = null, curLon: Double? = null) {
        resetWaypointFields()
        routeLabel = ""
        if (curLat != null && curLon != null && !targetDestLat.isNaN() && !targetDestLon.isNaN()) {
            triggerRouteFetch(curLat, curLon, targetDestLat, targetDestLon, System.currentTimeMillis(), force = true)
        }
    }

    fun applyManualDestinationOverride(name: String, lat: Double, lon: Double, curLat: Double?, curLon: Double?) {
        val clean = name.trim().ifBlank { "" }
        val now = System.currentTimeMillis()
        // 경유지 상태 초기화
        resetWaypointFields()
        // 단일 목적지 제어 상태 세팅 (10분 임시 블로킹)
        manualOverrideName = clean
        manualOverrideLat = lat
        manualOverrideLon = lon
        manualOverrideUntilMs = now + (10 * 60_000L)
        targetDestName = clean
        targetDestLat = lat
        targetDestLon = lon
        
        if (curLat != null && curLon != null && curLat != 0.0 && curLon != 0.0) {
            triggerRouteFetch(curLat, curLon, lat, lon, now, force = true)
        }
    }

    fun activeManualDestinationName(nowMs: Long = System.currentTimeMillis()): String? {
        return if (nowMs < manualOverrideUntilMs) manualOverrideName else null
    }

    fun activeManualDestinationCoords(nowMs: Long = System.currentTimeMillis()): Pair<Double, Double>? {
        return if (nowMs < manualOverrideUntilMs && !manualOverrideLat.isNaN() && !manualOverrideLon.isNaN()) {
            Pair(manualOverrideLat, manualOverrideLon)
        } else {
            null
        }
    }

    fun currentRouteDistanceKm(): Double? = totalRouteDistanceKm
    fun currentRouteDurationMin(): Int? = totalRouteDurationMin
    fun currentRouteTollFareWon(): Int? = routeTollFareWon
    fun currentRoutePolyline(): List<Pair<Double, Double>> = polyline
    fun resolvedDestinationCoords(): Pair<Double, Double>? {
        if (!targetDestLat.isNaN() && !targetDestLon.isNaN()) return targetDestLat to targetDestLon
        if (!geocodedLat.isNaN() && !geocodedLon.isNaN()) return geocodedLat to geocodedLon
        return null
    }
    fun currentTargetDestinationName(): String? {
        val base = targetDestName.ifBlank { null }
        return base ?: activeManualDestinationName()
    }

    fun currentTrafficBar(hasActiveDestination: Boolean, remainingDistKm: Double? = null): String? {
        if (!hasActiveDestination) return null
        val raw = routeTrafficBar?.takeIf { it.isNotBlank() } ?: "GGGGGGGGGGGG"
        return applyProgressToTrafficBar(raw, remainingDistKm)
    }

    /** 남은 거리 기반 진행률을 교통 바에 반영. */
    fun applyProgressToTrafficBar(rawBar: String, remainingDistKm: Double?): String =
        progressTrafficBar(rawBar, remainingDistKm, totalRouteDistanceKm, tripTotalKm)

    private fun noteTripTotal(km: Double) {
        val key = "${"".format(targetDestLat)},${"".format(targetDestLon)}"
        tripTotalKm = if (key != tripTotalDestKey) km else max(tripTotalKm ?: 0.0, km)
        tripTotalDestKey = key
    }

    fun updateAndResolve(
        curLat: Double?,
        curLon: Double?,
        destLat: Double?,
        destLon: Double?,
        destName: String? = null,
        preferBaseRoute: Boolean = false,
    ): ActiveTbtGuidance? {
        val cleanName = destName?.trim().orEmpty()
        val hasValidCoords = destLat != null && destLon != null && destLat != 0.0 && destLon != 0.0

        val now = System.currentTimeMillis()
        val manualCoords = activeManualDestinationCoords(now)
        activeManualDestinationName(now)
        
        // 가상 검색/음성 입력 목적지(수동)와 그 외 다른 목적지를 좌표 유사도(거리 80m 이내)로 비교
        if (manualCoords != null && hasValidCoords) {
            val distMs = GeoMath.distanceM(manualCoords.first, manualCoords.second, destLat!!, destLon!!)
            if (distMs <= 80.0) {
                // 차량 목적지가 수동 목적지와 일치하면 수동 고정 해제
                manualOverrideUntilMs = 0L
            }
        }

        // 재산정된 manualOverride 기반 최종 덮어쓰기 (수동 목적지가 살아있으면 차량 좌표보다 우선)
        val activeManual = activeManualDestinationCoords(now)
        val final_lat: Double?
        val final_lon: Double?
        
        if (activeManual != null) {
            final_lat = activeManual.first
            final_lon = activeManual.second
        } else if (hasValidCoords) {
            final_lat = destLat
            final_lon = destLon
        } else {
            // ── 목적지 좌표 없음(차량 데이터 없음): 자유 텍스트명이 있으면 캐시 좌표 사용 또는 지오코딩 ──
            if (cleanName.isEmpty()) {
                // 수동 오버라이드도 없고 차량 데이터도 없음 → 완전 초기 상태
                if (!targetDestLat.isNaN() || targetDestName.isNotEmpty()) clear()
                return null
            }
            // 캐시 매칭: 이미 지오코딩 한 적 있으면 즉시 사용
            if (cleanName == geocodedDestName && !geocodedLat.isNaN() && !geocodedLon.isNaN()) {
                final_lat = geocodedLat
                final_lon = geocodedLon
            } else {
                // 지오코딩 트리거 (같은 이름이면 15초 쿨다운)
                val gj = geocodeJob
                val isCacheMiss = cleanName != geocodedDestName
                val cooldownPassed = (now - lastGeocodeAttemptMs) > 15_000L
                if ((gj == null || !gj.isActive) && (isCacheMiss || cooldownPassed)) {
                    triggerGeocodeDestName(cleanName, now)
                }
                targetDestName = cleanName
                return null  // 좌표 확보 전까지 TBT 보류
            }
        }

        // ─── 백엔드 연동 전용 엄격 검사 동작 ───
        val lat = final_lat ?: return null
        val lon = final_lon ?: return null
        if (curLat == null || curLon == null || curLat == 0.0 || curLon == 0.0) return null

        // 백엔드에 띄웠던 최종 목적지와 다르면 경로 갱신 트리거
        val isDestChanged = targetDestLat.isNaN() || GeoMath.distanceM(targetDestLat, targetDestLon, lat, lon) > 45.0
        if (isDestChanged) {
            // 새로운 목적지가 들어왔으므로 거점은 초기화
            resetWaypointFields()
            targetDestLat = lat
            targetDestLon = lon
            targetDestName = cleanName
            triggerRouteFetch(curLat, curLon, lat, lon, now, preferBaseRoute, force = false)
        } else {
            // 목적지가 같을 때 실시간 거점 통과 여부 판정
            // 경유지 근접/통과: ≤220m 또는 근접 후 1200m↑ 멀어짐 → 팝업 해제 + 최종 목적지로 자동 승계
            // GPS 갱신이 드물어도 접근(1500m↓)만 했다면 멀어지기만 해도 통과 판정 — 진동 방지 포함
            if (!activeWaypointLat.isNaN() && !activeWaypointLon.isNaN()) {
                val distToVia = GeoMath.distanceM(curLat, curLon, activeWaypointLat, activeWaypointLon)
                if (distToVia < minDistSeenToWaypointM) minDistSeenToWaypointM = distToVia
                val passedBy = minDistSeenToWaypointM <= 1500.0 &&
                    distToVia >= minDistSeenToWaypointM + 1200.0
                if (distToVia <= 220.0 || passedBy) {
                    resetWaypointFields()
                    routeLabel = ""
                    // 최종 목적지 기준 backend 다이렉트 resume trigger (잔존 경유 꼬임 방지)
                    triggerRouteFetch(curLat, curLon, lat, lon, now, preferBaseRoute, force = true)
                } else if (waypointPendingFetch) {
                    // 좌표 미상 상태로 잡혀있던 거점 → 이제 좌표 확보 완료, trigger fetch 실행
                    waypointPendingFetch = false
                    triggerRouteFetch(curLat, curLon, lat, lon, now, true, force = true)
                }
            }
        }
        
        val s = steps
        if (s.isEmpty()) return null

        val poly = polyline
        if (lastEvalLat.isNaN() || lastEvalLon.isNaN()) {
            lastEvalLat = curLat
            lastEvalLon = curLon
        } else if (GeoMath.distanceM(lastEvalLat, lastEvalLon, curLat, curLon) >= 6.0) {
            lastTravelBearingDeg = GeoMath.bearingDeg(lastEvalLat, lastEvalLon, curLat, curLon)
            lastEvalLat = curLat
            lastEvalLon = curLon
        }
        if (poly.isNotEmpty()) {
            var nearestPolyIdx = 0
            var minPolyDist = Double.MAX_VALUE
            for (i in poly.indices) {
                val pt = poly[i]
                val d = GeoMath.distanceM(curLat, curLon, pt.first, pt.second)
                if (d < minPolyDist) {
                    minPolyDist = d
                    nearestPolyIdx = i
                }
            }
            val nextSegD: Double = if (nearestPolyIdx + 1 < poly.size) {
                GeoMath.bearingDeg(
                    poly[nearestPolyIdx].first,
                    poly[nearestPolyIdx].second,
                    poly[nearestPolyIdx + 1].first,
                    poly[nearestPolyIdx + 1].second,
                )
            } else {
                Double.NaN
            }
            val trackMismatch =
                !lastTravelBearingDeg.isNaN() && !nextSegD.isNaN() &&
                    abs(GeoMath.angleDiffDeg(lastTravelBearingDeg, nextSegD)) > 58.0
            val maneuverHint =
                minPolyDist > 24.0 && trackMismatch
            if (maneuverHint) {
                if (offRouteBearingSinceMs == 0L) offRouteBearingSinceMs = now
            } else offRouteBearingSinceMs = 0L

            val stableSteer =
                offRouteBearingSinceMs > 0L && (now - offRouteBearingSinceMs) >= 3500L
            val legacyReroute =
                minPolyDist > 55.0 && now - lastFetchAtMs > 6500L && (fetchJob == null || fetchJob?.isActive != true)
            if ((stableSteer || legacyReroute) && now - lastFetchAtMs > 6500L && (fetchJob == null || fetchJob?.isActive != true)) {
                offRouteBearingSinceMs = 0L
                triggerRouteFetch(curLat, curLon, lat, lon, now, preferBaseRoute, force = false)
            }
        }

        var idx = currentStepIdx.coerceIn(0, s.lastIndex)
        var step = s[idx]
        var distM = GeoMath.distanceM(curLat, curLon, step.lat, step.lon)

        if (distM < minDistToCurrentStepM) minDistToCurrentStepM = distM
        if (idx < s.lastIndex) {
            val next0 = s[idx + 1]
            val nd = GeoMath.distanceM(curLat, curLon, next0.lat, next0.lon)
            val passedAfterClose =
                minDistToCurrentStepM <= 140.0 &&
                    distM > minDistToCurrentStepM + 22.0 &&
                    nd + 25.0 < distM + next0.stepDistanceM.coerceAtLeast(60)
            val hitAnchor =
                distM <= 32.0 ||
                    (minDistToCurrentStepM <= 90.0 && distM > minDistToCurrentStepM + 14.0) ||
                    passedAfterClose
            if (hitAnchor) {
                currentStepIdx = idx + 1
                minDistToCurrentStepM = Double.MAX_VALUE
                idx = currentStepIdx
                step = s[idx]
                distM = GeoMath.distanceM(curLat, curLon, step.lat, step.lon)
            } else if (distM > minDistToCurrentStepM + 55.0 && now - lastFetchAtMs > 7000L &&
                (fetchJob == null || fetchJob?.isActive != true)
            ) {
                triggerRouteFetch(curLat, curLon, lat, lon, now, preferBaseRoute, force = false)
            }
        }

        val roundedDist = when {
            distM >= 100.0 -> ((distM / 10.0).roundToInt() * 10)
            distM >= 10.0  -> ((distM / 5.0).roundToInt() * 5)
            else           -> distM.roundToInt().coerceAtLeast(0)
        }

        val nextStep = s.getOrNull(idx + 1)
        val nextDistM = nextStep?.let {
            if (it.stepDistanceM > 0) it.stepDistanceM
            else GeoMath.distanceM(step.lat, step.lon, it.lat, it.lon).roundToInt()
        }

        val effectiveManeuver =
            if (step.maneuver.equals("ARRIVE", ignoreCase = true) && roundedDist > 120) "STRAIGHT"
            else step.maneuver
        val cleanedRoad = sanitizeRoadLabel(step.roadName)
        val cleanedInstr = sanitizeRoadLabel(step.instruction)
        val effectiveRoadName =
            cleanedRoad.takeIf { it.isNotBlank() && it != "" }
                ?: run {
                    if (effectiveManeuver == "STRAIGHT") {
                        targetDestName.ifBlank { "" }
                    } else {
                        cleanedInstr.ifBlank { targetDestName.ifBlank { "" } }
                    }
                }

        return ActiveTbtGuidance(
            maneuver = effectiveManeuver,
            distanceM = roundedDist,
            roadName = effectiveRoadName,
            nextManeuver = nextStep?.maneuver,
            nextDistanceM = nextDistM,
            lanes = step.lanes.takeIf { it.isNotBlank() && roundedDist <= 350 },
            trafficBar = routeTrafficBar,
        )
    }

    private val _activeWaypointName = MutableStateFlow<String?>(null)
    val activeWaypointState: StateFlow<String?> = _activeWaypointName
    @Volatile private var activeWaypointName: String = ""
    @Volatile private var activeWaypointLat: Double = Double.NaN
    @Volatile private var activeWaypointLon: Double = Double.NaN
    @Volatile private var waypointPendingFetch: Boolean = false
    @Volatile private var minDistSeenToWaypointM: Double = Double.MAX_VALUE

    @Volatile private var lastTravelBearingDeg: Double = Double.NaN

    /** 목적지명 지오코딩 비동기 요청 */
    private fun triggerGeocodeDestName(name: String, now: Long) {
        lastGeocodeAttemptMs = now
        geocodeJob?.cancel()
        geocodeJob = scope.launch(Dispatchers.IO) {
            val settings = settingsRepo.settings.value
            val baseUrl = (settings.activeBaseUrl ?: settings.nasBaseUrl.ifBlank { "https://nas.example" })
                .trimEnd(*charArrayOf())
            if (!baseUrl.startsWith("http")) return@launch
            var conn: HttpURLConnection? = null
            runCatching {
                val encoded = URLEncoder.encode(name, "UTF-8")
                val url = "$baseUrl/api/v1/nav/geocode?q=$encoded"
                conn = URL(url).openConnection() as HttpURLConnection
                conn!!.requestMethod = "GET"
                conn!!.connectTimeout = 5_000
                conn!!.readTimeout = 5_000
                if (conn!!.responseCode != 200) return@runCatching
                val json = conn!!.inputStream.bufferedReader().use { it.readText() }
                val items = JSONObject(json).optJSONArray("items") ?: return@runCatching
                if (items.length() <= 0) return@runCatching
                val item = items.optJSONObject(0) ?: return@runCatching
                val latV = item.optDouble("lat", Double.NaN)
                val lonV = item.optDouble("lon", Double.NaN)
                // 한반도 대략 범위 검증 (위도 32~43, 경도 123~133)
                if (!latV.isNaN() && !lonV.isNaN() &&
                    latV in 32.0..43.0 && lonV in 123.0..133.0
                ) {
                    geocodedDestName = name
                    geocodedLat = latV
                    geocodedLon = lonV
                }
            }
            runCatching { conn?.disconnect() }
        }
    }

    private fun triggerRouteFetch(
        startLat: Double,
        startLon: Double,
        endLat: Double,
        endLon: Double,
        now: Long,
        preferBaseRoute: Boolean = false,
        force: Boolean = false,
    ) {
        if (!force && fetchJob?.isActive == true && now - lastFetchAtMs < 4000L) return

        lastFetchAtMs = now
        fetchJob?.cancel()
        fetchJob = scope.launch(Dispatchers.IO) {
            val settings = settingsRepo.settings.value
            val baseUrl = (settings.activeBaseUrl ?: settings.nasBaseUrl.ifBlank { "https://nas.example" }).trimEnd(*charArrayOf())
            if (!baseUrl.startsWith("http")) return@launch

            // 사용자가 거점(경유지)을 명시한 fetch — AI 후보/자동 픽 skip, 백엔드에 via 전달해 실경로 wp 포함
            val viaLat = if (activeWaypointLat.isNaN()) null else activeWaypointLat
            val viaLon = if (activeWaypointLon.isNaN()) null else activeWaypointLon
            val hasVia = viaLat != null && viaLon != null

            // 기본 경로 선호가 아니면 먼저 AI 후보 경로 자동 픽을 시도.
            // 거점(경유지)이 활성화된 경우엔 자동 경로가 사용자 거점을 무시하지 않게 건너뜀.
            if (!preferBaseRoute && !hasVia) {
                val geminiKey = if (settings.aiProviderMode.name.contains("GEMINI"))
                    settings.aiApiKey.trim() else ""
                // 예외가 나거나 적용되지 않으면 기본 /route 로 진행
                val aiApplied = runCatching {
                    fetchAiCandidatesAndAutoPick(baseUrl, startLat, startLon, endLat, endLon, geminiKey)
                }.getOrDefault(false)
                if (aiApplied) return@launch
            }

            // 네트워크 처리 전용 안전 자원 관리
            var activeConn: HttpURLConnection? = null
            runCatching {
                val url = buildNavRouteUrl(baseUrl, startLat, startLon, endLat, endLon, viaLat, viaLon)
                val c = URL(url).openConnection() as HttpURLConnection
                activeConn = c
                c.requestMethod = "GET"
                c.connectTimeout = 5000
                c.readTimeout = 5000
                
                if (c.responseCode != 200) return@runCatching
                val txt = c.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(txt)
                if (!root.optBoolean("", false)) return@runCatching

                // 1. Parse Steps
                val stepsArr = root.optJSONArray("steps")
                val newSteps = mutableListOf<TbtStep>()
                if (stepsArr != null) {
                    for (k in 0 until stepsArr.length()) {
                        val o = stepsArr.optJSONObject(k) ?: continue
                        newSteps.add(TbtStep(
                            index = k,
                            maneuver = o.optString("maneuver", "STRAIGHT"),
                            instruction = o.optString("instruction", ""),
                            roadName = o.optString("roadName", ""),
                            lat = o.optDouble("lat", 0.0),
                            lon = o.optDouble("lon", 0.0),
                            stepDistanceM = o.optInt("stepDistanceM", 0),
                            lanes = o.optString("lanes", ""),
                        ))
                    }
                }

                if (newSteps.isEmpty() || !isActive) return@runCatching

                // 2. Parse Traffic Bar
                val barStr = root.optString("trafficBar", "")
                routeTrafficBar = barStr.takeIf { it.isNotBlank() }

                // 3. Parse Route summary
                val totalDist = root.optInt("totalDistanceM", 0)
                val totalDur = root.optInt("totalDurationSec", 0)
                val tollFare = root.optInt("tollFareWon", 0)
                if (totalDist > 0) totalRouteDistanceKm = (totalDist / 100.0).roundToInt() / 10.0
                // 최종 목적지까지의 최대 거리를 진행률 분모로 유지
                totalRouteDistanceKm?.let { noteTripTotal(it) }
                if (totalDur > 0) totalRouteDurationMin = (totalDur / 60.0).roundToInt().coerceAtLeast(1)
                routeTollFareWon = tollFare.takeIf { it > 0 }

                // 4. Parse Traffic Segments (coordinates)
                val segArr = root.optJSONArray("trafficSegments")
                val newSegs = mutableListOf<RouteTrafficSegment>()
                if (segArr != null) {
                    for (si in 0 until segArr.length()) {
                        val so = segArr.optJSONObject(si) ?: continue
                        val coordsArr = so.optJSONArray("coords") ?: continue
                        val pts = mutableListOf<Pair<Double, Double>>()
                        for (ci in 0 until coordsArr.length()) {
                            val pt = coordsArr.optJSONArray(ci) ?: continue
                            if (pt.length() >= 2) pts.add(Pair(pt.optDouble(0), pt.optDouble(1)))
                        }
                        if (pts.size >= 2) {
                            newSegs.add(RouteTrafficSegment(
                                level = so.optString("level", ""),
                                coords = pts,
                            ))
                        }
                    }
                }

                // 5. Parse Polyline points
                val polyArr = root.optJSONArray("polyline")
                val newPoly = mutableListOf<Pair<Double, Double>>()
                if (polyArr != null) {
                    for (pi in 0 until polyArr.length()) {
                        val pt = polyArr.optJSONArray(pi) ?: continue
                        if (pt.length() >= 2) newPoly.add(Pair(pt.optDouble(0), pt.optDouble(1)))
                    }
                }

                // 6. Parse route incidents
                val incArr = root.optJSONArray("routeIncidents")
                val newInc = mutableListOf<RouteTpegIncident>()
                if (incArr != null) {
                    for (ii in 0 until incArr.length()) {
                        val o = incArr.optJSONObject(ii) ?: continue
                        val la = o.optDouble("lat", Double.NaN)
                        val lo = o.optDouble("lon", Double.NaN)
                        if (la.isNaN() || lo.isNaN()) continue
                        newInc.add(
                            RouteTpegIncident(
                                type = o.optString("type", ""),
                                roadName = o.optString("roadName", ""),
                                msg = o.optString("msg", ""),
                                lat = la,
                                lon = lo,
                            ),
                        )
                    }
                }

                // 경로 채택: steps가 있는 응답일 때만 반영
                if (newSteps.isNotEmpty() && isActive) {
                    steps = newSteps
                    polyline = newPoly
                    trafficSegments = newSegs.takeIf { it.isNotEmpty() } ?: buildColoredSegmentsFromPolyline(newPoly, routeTrafficBar)
                    routeIncidents = newInc
                    val anchorLat = lastEvalLat.takeIf { !it.isNaN() } ?: startLat
                    val anchorLon = lastEvalLon.takeIf { !it.isNaN() } ?: startLon
                    currentStepIdx = findInitialAheadStepIndex(newSteps, anchorLat, anchorLon)
                    minDistToCurrentStepM = Double.MAX_VALUE
                }
            }
            runCatching { activeConn?.disconnect() }
        }
    }

    /**
     * NAS `/api/v1/nav/ai-route-candidates` 후보를 받아 1번 후보를 먼저 적용하고,
     * Gemini 키가 있고 후보가 2개 이상이면 `/api/v1/nav/ai-pick-route` 픽으로 재선택.
     * 픽 실패 시 1번 후보 그대로.
     */
    private fun fetchAiCandidatesAndAutoPick(
        baseUrl: String,
        startLat: Double, startLon: Double,
        endLat: Double, endLon: Double,
        geminiApiKey: String,
    ): Boolean {
        val settings = settingsRepo.settings.value
        val typesParam = settings.preferredChargerTypes.joinToString(",") { it.name }
            .ifBlank { "SUPERCHARGER,DC_COMBO" }

        var activeConn: HttpURLConnection? = null
        val root = try {
            // 충전 관련 설정값
            val cfgRange = settings.fullChargeRangeKm
            val cfgMinPct = settings.minArrivalBatteryPct
            val partnerPrefName = settings.chargerParkingPref.name
            val graceMin = settings.chargerMinGraceMinutes
            val maxDetour = settings.chargerMaxDetourKm
            val candUrl = "$baseUrl/api/v1/nav/ai-route-candidates" +
                "?startLat=$startLat&startLon=$startLon&endLat=$endLat&endLon=$endLon" +
                "&fullRangeKm=$cfgRange&minArrivalPct=$cfgMinPct" +
                "&types=$typesParam&parkingPref=$partnerPrefName" +
                "&minGraceMinutes=$graceMin&maxDetourKm=$maxDetour"
            val conn1 = URL(candUrl).openConnection() as HttpURLConnection
            conn1.requestMethod = "GET"
            conn1.connectTimeout = 6_000; conn1.readTimeout = 7_000
            activeConn = conn1
            if (conn1.responseCode != 200) return false
            val txt = conn1.inputStream.bufferedReader().use { it.readText() }
            JSONObject(txt)
        } finally {
            runCatching { activeConn?.disconnect() }
        }
        if (!root.optBoolean("", false)) return false
        val candidates = root.optJSONArray("candidates") ?: return false
        if (candidates.length() == 0) return false

        // 1번 후보 우선 적용
        var pick = 0
        var pickRsn = ""
        val c0 = candidates.optJSONObject(0) ?: return false
        applyCandidateJson(c0, "")

        // Gemini 1순위 픽 요청
        if (geminiApiKey.isNotBlank() && candidates.length() >= 2) {
            runCatching {
                val candList = JSONArray()
                for (i in 0 until candidates.length()) {
                    candidates.optJSONObject(i)?.let { co ->
                        candList.put(JSONObject().apply {
                            put("candidateNumber", i + 1)
                            put("label", co.optString("label", ""))
                            put("durationMin", co.optInt("durationMin", 0))
                            put("distanceKm", co.optDouble("distanceKm", 0.0))
                            put("tollFareWon", co.optInt("tollFareWon", 0))
                            put("signalCount", co.optInt("signalCount", 0))
                            put("cameraCount", co.optInt("cameraCount", 0))
                            put("incidentCount", co.optInt("incidentCount", 0))
                            put("estArrivalBatteryPct", co.optInt("estArrivalBatteryPct", 50))
                            put("needsCharge", co.optBoolean("needsCharge", false))
                            put("recommendedCharger", co.optJSONObject("recommendedCharger"))
                            put("trafficBar", co.optString("trafficBar", ""))
                        })
                    }
                }
                val reqJson = JSONObject().apply {
                    put("apiKey", geminiApiKey)
                    put("destName", targetDestName.ifBlank { "" })
                    put("weather", root.optJSONObject("weather"))
                    put("candidates", candList)
                }
                var pickConn: HttpURLConnection? = null
                try {
                    val conn2 = URL("$baseUrl/api/v1/nav/ai-pick-route").openConnection() as HttpURLConnection
                    conn2.requestMethod = "POST"
                    conn2.doOutput = true
                    conn2.connectTimeout = 5_000; conn2.readTimeout = 10_000
                    conn2.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    pickConn = conn2
                    conn2.outputStream.use { it.write(reqJson.toString().toByteArray(Charsets.UTF_8)) }
                    if (conn2.responseCode == 200) {
                        val txt2 = conn2.inputStream.bufferedReader().use { it.readText() }
                        val j2 = JSONObject(txt2)
                        if (j2.optBoolean("", false)) {
                            pick = (j2.optInt("pick", 1) - 1).coerceIn(0, candidates.length() - 1)
                            pickRsn = j2.optString("reason", "").trim()
                        }
                    }
                } finally {
                    runCatching { pickConn?.disconnect() }
                }
            }

            if (pick != 0 || pickRsn.isNotBlank()) {
                candidates.optJSONObject(pick)?.let { co -> applyCandidateJson(co, pickRsn) }
            }
        }
        return true
    }

    private fun applyCandidateJson(c: JSONObject, reason: String) {
        val sArr = c.optJSONArray("steps")
        val newSteps = mutableListOf<TbtStep>()
        if (sArr != null) for (k in 0 until sArr.length()) {
            val o = sArr.optJSONObject(k) ?: continue
            newSteps.add(TbtStep(k,
                o.optString("maneuver", "STRAIGHT"),
                o.optString("instruction", ""),
                o.optString("roadName", ""),
                o.optDouble("lat", 0.0), o.optDouble("lon", 0.0),
                o.optInt("stepDistanceM", 0),
                o.optString("lanes", "")))
        }
        val segArr = c.optJSONArray("trafficSegments")
        val newSegs = mutableListOf<RouteTrafficSegment>()
        val newPoly = mutableListOf<Pair<Double, Double>>()
        if (segArr != null) for (si in 0 until segArr.length()) {
            val so = segArr.optJSONObject(si) ?: continue
            val coordsArr = so.optJSONArray("coords") ?: continue
            val pts = mutableListOf<Pair<Double, Double>>()
            for (ci in 0 until coordsArr.length()) {
                val pt = coordsArr.optJSONArray(ci) ?: continue
                if (pt.length() >= 2) {
                    val pair = Pair(pt.optDouble(0), pt.optDouble(1))
                    pts.add(pair)
                    newPoly.add(pair) // 폴리라인은 세그먼트 좌표로부터 역산
                }
            }
            if (pts.size >= 2) {
                newSegs.add(RouteTrafficSegment(
                    level = so.optString("level", ""),
                    roadName = so.optString("roadName", ""),
                    speedKmh = so.optInt("speedKmh", 50),
                    coords = pts,
                ))
            }
        }
        if (newSteps.isEmpty()) return
        val distKm = c.optDouble("distanceKm", 0.0)
        val durMin = c.optInt("durationMin", 0)
        if (distKm > 0) { totalRouteDistanceKm = distKm; noteTripTotal(distKm) }
        if (durMin > 0) totalRouteDurationMin = durMin
        routeTrafficBar = c.optString("trafficBar", "").takeIf { it.isNotBlank() }
        routeLabel = c.optString("label", "")
        aiRouteReason = reason
        if (newSteps.isNotEmpty()) {
            steps = newSteps
            polyline = newPoly
            trafficSegments = newSegs
            val anchorLat: Double? = lastEvalLat.takeIf { !it.isNaN() }
            val anchorLon: Double? = lastEvalLon.takeIf { !it.isNaN() }
            currentStepIdx = if (anchorLat != null && anchorLon != null) {
                findInitialAheadStepIndex(newSteps, anchorLat, anchorLon)
            } else {
                0
            }
            minDistToCurrentStepM = Double.MAX_VALUE
        }
    }

    /** 출발 지점(스텝 0) 근처면 스텝 1부터 안내 */
    private fun findInitialAheadStepIndex(steps: List<TbtStep>, curLat: Double, curLon: Double): Int {
        if (steps.size <= 1) return 0
        val d0 = GeoMath.distanceM(curLat, curLon, steps[0].lat, steps[0].lon)
        if (d0 <= 32.0 && steps.size >= 2) return 1
        return 0
    }

    /** 도로명으로 쓸 수 없는 라벨은 빈칸 처리 */
    private fun sanitizeRoadLabel(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        if (Regex("").matches(s)) return ""
        if (s == "" || s == "") return ""
        return s
    }

    private fun buildColoredSegmentsFromPolyline(
        poly: List<Pair<Double, Double>>,
        trafficBar: String?,
    ): List<RouteTrafficSegment> {
        if (poly.size < 2) return emptyList()
        if (trafficBar.isNullOrBlank()) {
            return listOf(RouteTrafficSegment(level = "", coords = poly))
        }
        val n = trafficBar.length.coerceAtLeast(1)
        val out = ArrayList<RouteTrafficSegment>()
        for (i in 0 until n) {
            val a = (poly.size - 1) * i / n
            val b = ((poly.size - 1) * (i + 1) / n).coerceAtLeast(a + 1).coerceAtMost(poly.size - 1)
            if (b > a) {
                out.add(
                    RouteTrafficSegment(
                        level = trafficBar[i].uppercaseChar().toString(),
                        coords = poly.subList(a, b + 1),
                    ),
                )
            }
        }
        return out
    }

    companion object {
        /**
         * NAS `/api/v1/nav/route` GET URL 빌더. 거점이 유효하면 `viaLat/viaLon` 첨부.
         */
        internal fun buildNavRouteUrl(
            baseUrl: String,
            startLat: Double,
            startLon: Double,
            endLat: Double,
            endLon: Double,
            viaLat: Double?,
            viaLon: Double?,
        ): String {
            val core = "${baseUrl.trimEnd(*charArrayOf())}/api/v1/nav/route" +
                "?startLat=$startLat&startLon=$startLon&endLat=$endLat&endLon=$endLon"
            return if (viaLat != null && viaLon != null && !viaLat.isNaN() && !viaLon.isNaN()) {
                "$core&viaLat=$viaLat&viaLon=$viaLon"
            } else {
                core
            }
        }
    }
}
