/*
 * Picks the nearest relevant POI of each kind (camera, rest stop, speed bump, school zone, EV
 * charger, accident zone, freezing zone) using only straight-line distance, bearing and heading.
 * evaluate is the single entry point and should be called once per fix, in order, because it
 * carries per-POI state between calls: last anchor distance, closest distance seen, the passed
 * set, the locked camera, the movement anchor and the inferred current road. A POI counts as
 * passed once its distance starts growing past its minimum. HeadingFilter checks reject POIs that
 * lie behind, beside or along another road axis. resetTracking clears all of that state.
 */
package kr.velvabex.cluster.location

import kotlin.math.abs
import kr.velvabex.cluster.core.model.Poi

/**
 * 좌표(lat/lon) 기반 근접 이벤트 엔진 (ETA / 라우트 API 사용 안 함).
 *
 * - 현재 위치 ~ POI 직선거리(m)로만 판단
 * - 거리 감소 → 증가 전환 시 "지나감" 처리
 * - smart: 후방/역주행 이동투영 오탐 차단
 */
class ProximityEngine(
    private val headingFilter: HeadingFilter = HeadingFilter(),
) {

    // 직전 거리저장 (거리 오름감지용)
    private val anchorDistById = HashMap<String, Double>()
    // 이벤트별 최소접근거리
    private val minSeenDistById = HashMap<String, Double>()
    // 지나간 이벤트 셋
    private val passedIds = HashSet<String>()
    // 현재 이벤트 락 (Hysteresis)
    private var lockedCameraId: String? = null
    // 이동시작점
    private var lastAnchorLat = Double.NaN
    private var lastAnchorLon = Double.NaN
    // 현재 주행도로명
    private var activeRoadName: String? = null

    /**
     * Drops all cross-call state so the next evaluate behaves like a first fix: the anchor becomes
     * NaN, so the first fix with a heading always sets it, and no camera is locked or marked
     * passed.
     */
    fun resetTracking() {
        anchorDistById.clear()
        minSeenDistById.clear()
        passedIds.clear()
        lockedCameraId = null
        lastAnchorLat = Double.NaN
        lastAnchorLon = Double.NaN
        activeRoadName = null
    }

    /**
     * Returns ProximityResult.None whenever headingDeg is null, and leaves all tracking state
     * untouched in that case. Otherwise it runs in order: anchor update, road-name inference, the
     * locked-camera check, and then either the low-speed camera search (below 11 km/h) or the full
     * per-category scan. The range parameters are radii in metres for each category, and
     * cameraRangeM is further capped by speed.
     */
    fun evaluate(
        fix: LocationFix,
        headingDeg: Double?,
        pois: List<Poi>,
        cameraRangeM: Int,
        restRangeM: Int,
        speedBumpRangeM: Int = 110,
        schoolZoneRangeM: Int = 150,
        evChargerRangeM: Int = 1800,
        accidentZoneRangeM: Int = 220,
        freezingZoneRangeM: Int = 280,
        // ── 방향 필터 ────────────────────────────────────────────────────
        // 목적지 방향 결정에 사용 (위도 비교).
        destLat: Double? = null,
        destLon: Double? = null,
        useDestDirectionFilter: Boolean = true,
    ): ProximityResult {
        // A missing speed is treated as 0 km/h, which sends the call down the low-speed path.
        val speedKmh = fix.speedKmh?.toDouble() ?: 0.0

        // heading 이 있을 때만 판단
        if (headingDeg != null) {
            val h = headingDeg
            // With no anchor yet, the moved distance is MAX_VALUE, so the first fix with a heading
            // always sets the anchor.
            val movedFromAnchor = if (lastAnchorLat.isNaN()) Double.MAX_VALUE else
                GeoMath.distanceM(lastAnchorLat, lastAnchorLon, fix.lat, fix.lon)
            // The anchor moves only after at least 4.5 m of travel. The same flag later decides
            // whether per-POI anchor distances are refreshed, so jitter while nearly stopped does
            // not look like moving away.
            val shouldUpdateAnchor = movedFromAnchor >= 4.5
            if (shouldUpdateAnchor) {
                lastAnchorLat = fix.lat; lastAnchorLon = fix.lon
            }

            // ── 현재 도로 추정 (속도 12km/h 이상) ────────────────────────
            if (speedKmh >= 12.0) {
                // Only POIs within 65 m that carry a road name can set the road. The latitude-only
                // prefilter skips the exact distance when the latitude gap alone already exceeds
                // the current best.
                var minRoadDist = 65.0
                var bestRoad: String? = null
                for (poi in pois) {
                    val name = extractRoadName(poi) ?: continue
                    if (abs(poi.lat - fix.lat) * 110500.0 > minRoadDist) continue
                    val dist = GeoMath.distanceM(fix.lat, fix.lon, poi.lat, poi.lon)

                    // A POI with a road axis must match the heading within the 30-degree
                    // allowance; a POI without one counts only within 16 m. activeRoadName keeps
                    // its old value when no POI qualifies.
                    val axisMatch = poi.roadAxisDeg?.let { axis ->
                        headingFilter.matchesRoadAxis(h, axis.toDouble(), maxAxisDiffDeg = 30.0)
                    } ?: (dist <= 16.0)

                    if (dist < minRoadDist && axisMatch) {
                        minRoadDist = dist
                        bestRoad = name
                    }
                }
                if (bestRoad != null) activeRoadName = bestRoad
            }

            // ── 연속 카메라 안전락 기반 통과 판단 ─────────────────────
            // lockedCamHit: 상태머신 변수 없이 lockedCameraId + passedIds로 복원
            var lockedCamHit: ProximityHit? = null
            // A locked camera is checked first, outside the range prefilters, so the same camera
            // keeps being reported until a release rule fires. Example: minSeen 60 m and now 80 m
            // gives 80 > 78, so the camera is marked passed.
            lockedCameraId?.let { lockedId ->
                if (!passedIds.contains(lockedId)) {
                    val lockedPoi = pois.find { it.id == lockedId }
                    if (lockedPoi != null) {
                        val poiDist = GeoMath.distanceM(fix.lat, fix.lon, lockedPoi.lat, lockedPoi.lon)
                        val minSeen = minOf(minSeenDistById[lockedPoi.id] ?: poiDist, poiDist)
                        minSeenDistById[lockedPoi.id] = minSeen
                        val bearingToCam = GeoMath.bearingDeg(fix.lat, fix.lon, lockedPoi.lat, lockedPoi.lon)
                        val angleDiff = GeoMath.angleDiffDeg(h, bearingToCam)
                        val axisOk = headingFilter.matchesRoadAxis(h, lockedPoi.roadAxisDeg?.toDouble(), maxAxisDiffDeg = 42.0)
                        // 통과1: 최소접근거리+18m 초과 (다음 카메라 방지를 위해 최소접근 180m 미만일 때만)
                        val passedByDist = poiDist > minSeen + 18.0 && minSeen < 180.0
                        // 통과2: 120m 이내에서 카메라가 72도 넘게 옆으로 빠짐
                        val passedByAngle = poiDist < 120.0 && angleDiff > 72.0
                        // Losing the road axis, or a bearing offset over 55 degrees, only releases
                        // the lock without marking the camera passed, so it can be picked again
                        // later.
                        val leftRoadAxis = !axisOk || angleDiff > 55.0
                        when {
                            passedByDist || passedByAngle -> {
                                passedIds.add(lockedId); lockedCameraId = null
                            }
                            leftRoadAxis -> { lockedCameraId = null }
                            else -> {
                                // 카메라가 탐지 반경 +100m 를 벗어나면 락 해제 (너무 멀리 간 경우)
                                if (poiDist > cameraRangeM + 100) lockedCameraId = null
                                else lockedCamHit = ProximityHit(lockedPoi, poiDist.toInt())
                            }
                        }
                    } else {
                        // The locked camera is no longer in the supplied list, so the lock is
                        // dropped.
                        lockedCameraId = null
                    }
                }
            }

            // 저속 (11km/h 미만) → 이전 카메라 기다림
            if (speedKmh < 11.0) {
                // Below 11 km/h a still-valid locked camera wins outright, and only a camera is
                // ever reported on this path.
                lockedCamHit?.let { return ProximityResult(camera = it) }

                // The search radius starts at 180 m and shrinks to each accepted camera's
                // distance, so the nearest camera that passes every filter wins. Cameras closer
                // than 12 m are skipped.
                var bestCamDist = 180.0
                var nearStopCam: ProximityHit? = null

                for (poi in pois) {
                    if (!poi.isCamera) continue
                    if (passedIds.contains(poi.id)) continue
                    if (abs(poi.lat - fix.lat) * 110500.0 > bestCamDist) continue
                    val dist = GeoMath.distanceM(fix.lat, fix.lon, poi.lat, poi.lon)
                    if (dist > bestCamDist || dist < 12.0) continue

                    val camDir = GeoMath.bearingDeg(fix.lat, fix.lon, poi.lat, poi.lon)
                    val errDeg = GeoMath.angleDiffDeg(h, camDir)
                    // 엄격한 16도 콘
                    if (errDeg > 16.0) continue
                    // 진행선에서 16m 넘게 벗어난 카메라 차단
                    val distCamErrM = headingFilter.crossTrackDistanceM(h, camDir, dist)
                    if (distCamErrM > 16.0) continue
                    // 역방향 단속 차단
                    if (poi.directionDeg != null && GeoMath.angleDiffDeg(h, poi.directionDeg.toDouble()) > 55.0) continue
                    // 다른 도로 매칭 차단
                    if (!headingFilter.matchesRoadAxis(h, poi.roadAxisDeg?.toDouble(), maxAxisDiffDeg = 35.0)) continue

                    bestCamDist = dist
                    nearStopCam = ProximityHit(poi, dist.toInt())
                }
                // A found camera becomes the lock, so later fixes go through the locked-camera
                // branch. When none is found, the existing lock value is left as is.
                if (nearStopCam != null) lockedCameraId = nearStopCam.poi.id
                return ProximityResult(camera = nearStopCam)
            }

            // ── 일반 주행 (11km/h 이상) — 스마트 콘 오탐 방어 적용 ──────────
            // 속도에 따른 동적 카메라 탐지 반경 제한
            val dynamicCamCapM = when {
                speedKmh < 35.0 -> 260
                speedKmh < 55.0 -> 380
                speedKmh < 75.0 -> 550
                speedKmh < 95.0 -> 780
                else -> cameraRangeM
            }
            val effectiveCameraRangeM = minOf(cameraRangeM, dynamicCamCapM)

            // The destination filter applies only when it is enabled, both coordinates are given
            // and the destination is at least 350 m away.
            val hasDestForFilter = useDestDirectionFilter && destLat != null && destLon != null &&
                GeoMath.distanceM(fix.lat, fix.lon, destLat, destLon) >= 350.0
            val destBearingForFilter: Double? =
                if (hasDestForFilter) GeoMath.bearingDeg(fix.lat, fix.lon, destLat!!, destLon!!) else null
            // 위도 비교로 북행/남행 결정 (약 1.6km 이상 차이 있을 때만 성립)
            val dLatIdx = if (hasDestForFilter) destLat!! - fix.lat else 0.0
            // Northbound or southbound holds only when the latitudes differ by more than 0.015
            // degrees. Otherwise both are false and the name-based direction check never rejects a
            // POI.
            val goingNorth = hasDestForFilter && dLatIdx > 0.015
            val goingSouth = hasDestForFilter && dLatIdx < -0.015

            // Base lateral corridor for cameras and for kinds without their own width: 25 m below
            // 60 km/h, 34 m otherwise.
            val baseCorridorM = if (speedKmh < 60.0) 25.0 else 34.0

            var bestCam: ProximityHit? = null
            var bestCamScore = Double.MAX_VALUE
            var bestRest: ProximityHit? = null
            var bestSpeedBump: ProximityHit? = null
            var bestSchool: ProximityHit? = null
            var bestEv: ProximityHit? = null
            var bestAccident: ProximityHit? = null
            var bestFreezing: ProximityHit? = null

            for (poi in pois) {
                val alertRange = when {
                    poi.isCamera -> effectiveCameraRangeM
                    poi.isRestStop -> restRangeM
                    poi.isSpeedBump -> speedBumpRangeM
                    poi.isSchoolZone -> schoolZoneRangeM
                    poi.isEvCharger -> evChargerRangeM
                    poi.isAccidentZone -> accidentZoneRangeM
                    poi.isFreezingZone -> freezingZoneRangeM
                    else -> continue
                }

                // A cheap latitude-only estimate. POIs clearly out of range are skipped unless
                // they already have passed or tracking entries, which must keep being updated so
                // they can later be cleared.
                val latApprox = abs(poi.lat - fix.lat) * 110500.0
                // 범위 밖이라도 추적 중인 이벤트는 거리 갱신을 계속함
                if (latApprox > alertRange && !passedIds.contains(poi.id) &&
                    !anchorDistById.containsKey(poi.id) && !minSeenDistById.containsKey(poi.id)) continue

                val dist = GeoMath.distanceM(fix.lat, fix.lon, poi.lat, poi.lon)

                // 충분히 멀어지면 통과/추적 상태 해제
                if (dist > 450.0) {
                    passedIds.remove(poi.id)
                    if (dist > alertRange + 200) {
                        anchorDistById.remove(poi.id)
                        minSeenDistById.remove(poi.id)
                        continue
                    }
                }

                if (dist > alertRange) continue
                if (passedIds.contains(poi.id)) continue

                val minSeen = minSeenDistById[poi.id]
                val nextMin = if (minSeen == null) dist else minOf(minSeen, dist)
                minSeenDistById[poi.id] = nextMin

                // 최소접근거리(140m 미만)보다 16m 넘게 멀어지면 통과 처리
                if (nextMin < 140.0 && dist > nextMin + 16.0) {
                    passedIds.add(poi.id)
                    continue
                }

                val prevDist = anchorDistById[poi.id]
                // The anchor distance is written on first sight and afterwards only once the
                // vehicle has moved 4.5 m. A rise of more than 6 m over it skips the POI for this
                // fix without marking it passed.
                if (shouldUpdateAnchor || prevDist == null) {
                    anchorDistById[poi.id] = dist
                }
                if (prevDist != null && dist > prevDist + 6.0) continue

                val bearing = GeoMath.bearingDeg(fix.lat, fix.lon, poi.lat, poi.lon)
                val isRestOrEv = poi.isRestStop || poi.isEvCharger
                val isBump = poi.isSpeedBump
                val isSchool = poi.isSchoolZone

                // Corridor width and cone angle are set per kind. At 70 km/h or more a camera
                // corridor widens with distance; for example, 300 m away gives 34 + 9 = 43 m.
                val maxCorridorM = when {
                    isRestOrEv -> 130.0
                    isBump -> 10.0
                    isSchool -> 13.0
                    poi.isCamera -> {
                        if (speedKmh >= 70.0) {
                            baseCorridorM + (dist * 0.03)
                        } else baseCorridorM
                    }
                    else -> baseCorridorM
                }
                val maxConeDeg = when {
                    isRestOrEv -> 28.0
                    isBump -> 13.0
                    isSchool -> 14.0
                    else -> 20.0
                }

                if (!headingFilter.isInRoadCorridor(h, speedKmh, bearing, dist, maxCorridorM, maxConeDeg)) continue

                // 목적지 역행 방어
                if (hasDestForFilter && isOppositeDirectionByName(poi.name, goingNorth, goingSouth)) continue

                val hit = ProximityHit(poi, distanceM = dist.toInt())

                when {
                    // Cameras must also pass the direction check, the destination-bearing check
                    // (within 120 degrees) and the road-axis check, and then compete by score
                    // rather than raw distance. A camera on another named road is dropped only
                    // when it has no road axis; with an axis it stays but takes the 180 penalty.
                    poi.isCamera -> {
                        if (!headingFilter.matchesDirection(h, speedKmh, poi.directionDeg?.toDouble())) continue
                        if (destBearingForFilter != null && poi.directionDeg != null) {
                            if (GeoMath.angleDiffDeg(destBearingForFilter, poi.directionDeg.toDouble()) > 120.0) continue
                        }
                        if (!headingFilter.matchesRoadAxis(h, poi.roadAxisDeg?.toDouble(), maxAxisDiffDeg = 35.0)) continue

                        val camRoadName = extractRoadName(poi)
                        if (activeRoadName != null && camRoadName != null && camRoadName.isNotBlank()) {
                            if (camRoadName != activeRoadName && poi.roadAxisDeg == null) continue
                        }

                        val latOffset = headingFilter.crossTrackDistanceM(h, bearing, dist)
                        val speedLimitScore = when {
                            poi.speedLimitKmh != null && poi.speedLimitKmh <= 30 && speedKmh >= 46.0 -> 240.0
                            poi.speedLimitKmh != null -> abs(speedKmh - poi.speedLimitKmh) * 1.2
                            else -> 0.0
                        }
                        val crossRoadScore = if (activeRoadName != null && camRoadName != null && camRoadName != activeRoadName) 180.0 else 0.0

                        // Lowest score wins. Example: 200 m away, 4 m off the heading line, limit
                        // 60 at 80 km/h, same road gives 200 + 20 + 24 + 0 = 244. A limit of 30 or
                        // less while driving at 46 km/h or more adds 240.
                        val score = dist + (latOffset * 5.0) + speedLimitScore + crossRoadScore
                        if (score < bestCamScore) {
                            bestCamScore = score
                            bestCam = hit
                        }
                    }
                    // The non-camera kinds keep the nearest hit; rest stops, accident zones and
                    // freezing zones get no extra filter.
                    poi.isRestStop -> if (bestRest == null || hit.distanceM < bestRest.distanceM) bestRest = hit
                    // A road name ending in 길, or a POI name containing 길 followed by a space,
                    // counts as a secondary alley. Such bumps are dropped at 42 km/h or more. When
                    // the current road is known, they are also dropped while on a main road, and
                    // while on an alley only bumps on that same road remain.
                    poi.isSpeedBump -> {
                        val bumpRoadName = extractRoadName(poi)
                        val isSecondaryAlley = (bumpRoadName?.endsWith("길") == true) || poi.name.contains("길 ")
                        if (speedKmh >= 42.0 && isSecondaryAlley) continue
                        if (activeRoadName != null && bumpRoadName != null) {
                            val isOnMainRoad = !activeRoadName!!.endsWith("길")
                            if (isOnMainRoad && isSecondaryAlley) continue
                            if (!isOnMainRoad && bumpRoadName != activeRoadName) continue
                        }
                        if (bestSpeedBump == null || hit.distanceM < bestSpeedBump.distanceM) bestSpeedBump = hit
                    }
                    // School zones are reported only below 46 km/h.
                    poi.isSchoolZone -> if (speedKmh < 46.0 && (bestSchool == null || hit.distanceM < bestSchool.distanceM)) bestSchool = hit
                    poi.isEvCharger -> {
                        // A missing availability count is treated as 1, so chargers with unknown
                        // availability are still reported; only an explicit count of 0 or less
                        // hides one.
                        val availableCount = poi.evAvailableCount ?: 1
                        if (availableCount > 0 && (bestEv == null || hit.distanceM < bestEv.distanceM)) bestEv = hit
                    }
                    poi.isAccidentZone -> if (bestAccident == null || hit.distanceM < bestAccident.distanceM) bestAccident = hit
                    poi.isFreezingZone -> if (bestFreezing == null || hit.distanceM < bestFreezing.distanceM) bestFreezing = hit
                }
            }

            // The locked camera takes priority over the scanned best, and whichever is reported
            // becomes the new lock. Reporting no camera clears the lock.
            val camHit = lockedCamHit ?: bestCam
            lockedCameraId = camHit?.poi?.id
            return ProximityResult(
                camera = camHit,
                restStop = bestRest,
                speedBump = bestSpeedBump,
                schoolZone = bestSchool,
                evCharger = bestEv,
                accidentZone = bestAccident,
                freezingZone = bestFreezing,
            )
        }
        return ProximityResult.None
    }

    /**
     * Prefers the POI's roadName when it is non-blank and contains no space. Otherwise it takes
     * the leading road-name part of the POI name via ROAD_NAME_REGEX with spaces removed, or
     * returns null when the name does not start with one.
     */
    private fun extractRoadName(poi: Poi): String? {
        poi.roadName?.trim()?.let { if (it.isNotBlank() && !it.contains(" ")) return it }
        val match = ROAD_NAME_REGEX.find(poi.name.trim()) ?: return null
        return match.groupValues[1].replace(" ", "")
    }

    /**
     * Names marked 양방향 never count as opposite. A name is opposite only when it carries keywords
     * of the other direction and none of the travel direction. With neither goingNorth nor
     * goingSouth set, it returns false.
     */
    private fun isOppositeDirectionByName(name: String, goingNorth: Boolean, goingSouth: Boolean): Boolean {
        if (name.contains("양방향")) return false
        val hasDown = DOWNBOUND_KEYWORDS.any { name.contains(it) }
        val hasUp = UPBOUND_KEYWORDS.any { name.contains(it) }
        return (goingNorth && hasDown && !hasUp) || (goingSouth && hasUp && !hasDown)
    }

    companion object {
        /**
         * Matches a leading run of Hangul or digits ending in 대로, 로 or 길, optionally followed by a
         * numbered 길 suffix, so group 1 is the road name.
         */
        private val ROAD_NAME_REGEX =
            Regex("^([가-힣0-9]+(?:대로|로|길)(?:\\s*\\d+번?길)?)")

        /**
         * These keywords mark a name as upbound, which is rejected when goingSouth;
         * DOWNBOUND_KEYWORDS are rejected when goingNorth.
         */
        private val UPBOUND_KEYWORDS = listOf(
            "상행", "서울방향", "서울방면", "인천방향", "춘천방향", "양양방향",
        )

        private val DOWNBOUND_KEYWORDS = listOf(
            "하행", "부산방향", "부산방면", "목포방향", "순천방향",
            "통영방향", "대전방향", "대구방향",
        )
    }
}
