/*
 * Picks the single alert the cluster should show, from current speed, the nearby points of
 * interest in a ProximityResult, weather, battery and congestion inputs. The proximity fields are
 * checked in a fixed priority order, and the first one that qualifies produces the ResolvedAlert.
 * Some branches also depend on context: temperature for freezing zones, a visual-warning flag for
 * accident zones, and a battery threshold for EV chargers. When nothing qualifies, a NORMAL state
 * carries the fallback limit and an empty message.
 */
package kr.velvabex.cluster.engine

import java.util.Locale

import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.location.ProximityResult

object AlertResolver {

    @Suppress("ComplexMethod", "CompileTimeConstant")
    fun resolve(
        speedKmh: Int,
        fallbackSpeedLimitKmh: Int?,
        proximity: ProximityResult,
        overSpeedToleranceKmh: Int = 0,
        // EV 충전소 알림 조건부 발화. 배터리가 임계 이하일 때만 발화.
        batteryPercent: Int? = null,
        weatherTempC: Double? = null,
        evChargerThresholdPct: Int = 30,
        // 사고다발구간 시각 경고 OFF 시 resolver 단의 시각 alert 도 차단.
        showAccidentZoneVisually: Boolean = false,
        // 전방 정체 구간 거리. null 이거나 0 이하면 발화 차단.
        congestionDistM: Int? = null,
        congestionSpeedKmh: Int? = null,
        congestionRoadName: String? = null,
    ): ResolvedAlert {
        // overSpeedToleranceKmh (공차) 적용:
        //   - effective limit = camera_limit + tolerance
        //   - isOver = speed > effective_limit
        //   - message: "+X km/h" = speed - camera_limit

        val cam = proximity.camera
        // Each proximity slot is nullable, and null means no point of that kind is near, so that
        // branch is skipped.
        val rest = proximity.restStop
        val drowsy = proximity.drowsyShelter
        val bump = proximity.speedBump
        val school = proximity.schoolZone
        val evCh = proximity.evCharger
        val accident = proximity.accidentZone
        val freezing = proximity.freezingZone
        val roadHazard = proximity.roadHazard

        // Only one alert is ever returned, so a lower-priority hazard stays hidden while a higher
        // one is present.
        return when {
            // 우선순위: 카메라 → 어린이보호구역 → 결빙 → 과속방지턱 → 노면위험 → 사고다발
            //   → 휴게소/졸음쉼터 → 정체 → EV 충전소 → NORMAL.
            cam != null -> {
                // The camera's own limit wins, and the caller's fallback limit fills in only when
                // the camera has none.
                val limit = cam.poi.speedLimitKmh ?: fallbackSpeedLimitKmh
                // overBy is positive only past limit plus tolerance, e.g. limit 80, tolerance 10,
                // speed 95 gives 5; an unknown or non-positive limit yields 0, so speeding can
                // never be detected then.
                val overBy = if (limit != null && limit > 0) {
                    speedKmh - (limit + overSpeedToleranceKmh)
                } else 0

                // SPEED_OVER 레드존:
                //   레드존 거리 = max(300, 100 + (v² - v_lim²) / 3.0) m
                //   제한속도 이하이거나 제한속도 미상이면 300m
                val redZoneM = if (limit != null && limit > 0 && speedKmh > limit) {
                    // Speeds are converted to m/s, and the squared-speed difference over 3
                    // approximates braking distance, e.g. 140 km/h against 60 gives about 38.89² −
                    // 16.67² = 1234.6, /3 = 411.5, +100 = 511 m; 100 against 60 gives 264, raised
                    // to the 300 m floor.
                    val vMs = speedKmh / 3.6
                    val vLimMs = limit / 3.6
                    val brakeDistM = ((vMs * vMs - vLimMs * vLimMs) / 3.0).coerceAtLeast(0.0)
                    maxOf(300, (100.0 + brakeDistM).toInt())
                } else 300
                val isOverSpeed = overBy > 0
                // A distance of zero or less counts as inside the red zone; only a positive
                // distance beyond redZoneM disqualifies SPEED_OVER.
                val distOk = !(cam.distanceM > 0 && cam.distanceM > redZoneM)

                when {
                    // limit!! cannot fail because isOverSpeed is true only when limit was non-null
                    // and positive; the shown excess ignores tolerance, so speed 95, limit 80,
                    // tolerance 10 reads "+15km/h".
                    isOverSpeed && !cam.poi.suppressOverspeed && distOk -> ResolvedAlert(AlertState.SPEED_OVER, limit!!, cam.distanceM, cam.poi.name, "제한속도 초과 +${speedKmh - limit}km/h")
                    else -> {
                        // CAM(!) 메시지: 공차 초과 상태면 "전방 XX km/h 감속 준비", 아니면 type label.
                        val camMsg = when {
                            // Reached when the driver is over the tolerated limit but the camera
                            // is still beyond the red zone, giving an early slow-down cue; a
                            // suppressed camera falls back to its type label.
                            isOverSpeed && !cam.poi.suppressOverspeed -> "전방 ${limit}km/h 감속 준비"
                            else -> cam.poi.type.label
                        }
                        ResolvedAlert(
                            state = AlertState.CAMERA_NEAR,
                            speedLimitKmh = limit,
                            remainingDistanceM = cam.distanceM,
                            facilityName = cam.poi.name,
                            message = camMsg
                        )
                    }
                }
            }
            // 어린이보호구역.
            school != null -> ResolvedAlert(AlertState.SCHOOL_ZONE_NEAR, school.poi.speedLimitKmh ?: 30, school.distanceM, school.poi.name, "어린이보호구역 서행 (${school.poi.speedLimitKmh ?: 30}km/h)")
            // 결빙사고 다발. 기온 4°C 이하이거나 기온 미상(null)일 때만 발화.
            freezing != null &&
                (weatherTempC == null || weatherTempC <= 4.0) -> {
                // Locale.US keeps a dot as the decimal separator, e.g. -1.5 becomes " (현재 -1.5°)";
                // above 4 °C this branch is skipped and lower branches are tried.
                val tempTag = weatherTempC?.let { " (현재 ${"%.1f".format(Locale.US, it)}°)" } ?: ""
                ResolvedAlert(
                    state = AlertState.FREEZING_ZONE_NEAR,
                    speedLimitKmh = fallbackSpeedLimitKmh,
                    remainingDistanceM = freezing.distanceM,
                    facilityName = freezing.poi.name,
                    message = "결빙사고 다발 · 서행 주의$tempTag",
                )
            }
            bump != null -> ResolvedAlert(
                state = AlertState.SPEED_BUMP_NEAR,
                speedLimitKmh = fallbackSpeedLimitKmh,
                remainingDistanceM = bump.distanceM,
                facilityName = bump.poi.name,
                message = "전방 과속방지턱 주의"
            )
            // 노면위험.
            roadHazard != null -> ResolvedAlert(
                state = AlertState.ROAD_HAZARD_NEAR,
                speedLimitKmh = fallbackSpeedLimitKmh,
                remainingDistanceM = roadHazard.distanceM,
                facilityName = roadHazard.poi.name,
                message = "${roadHazard.poi.type.label} · 서행 운전"
            )
            // 사고다발구간. 시각 경고 옵션이 켜진 경우에만 발화.
            showAccidentZoneVisually && accident != null -> ResolvedAlert(
                state = AlertState.ACCIDENT_ZONE_NEAR,
                speedLimitKmh = fallbackSpeedLimitKmh,
                remainingDistanceM = accident.distanceM,
                facilityName = accident.poi.name,
                message = "사고 위험 구역 · 주의 운전",
            )
            else -> {
                // 휴게소 / 졸음쉼터 중 가까운 쪽 (같은 거리면 휴게소).
                val nearest = when {
                    // Rest area versus drowsy shelter: whichever is non-null wins, otherwise the
                    // shorter distance, with ties going to the rest area.
                    rest == null -> drowsy
                    drowsy == null -> rest
                    rest.distanceM <= drowsy.distanceM -> rest
                    else -> drowsy
                }
                if (nearest != null) {
                    // 급속 충전 정보가 있으면 가용 대수를, 없으면 "X 전방 안내" 를 표시.
                    val evTotal = nearest.poi.evTotalCount
                    val evAvail = nearest.poi.evAvailableCount
                    val evKw = nearest.poi.evMaxOutputKw
                    // Charger counts are shown only when the total is positive and the available
                    // count is known, e.g. 2 of 4 at 200 kW gives "⚡ 급속 2/4대 가능 200kW".
                    val chargerMsg = if (evTotal != null && evTotal > 0 && evAvail != null) {
                        val kwStr = if (evKw != null) " ${evKw}kW" else ""
                        "⚡ 급속 $evAvail/${evTotal}대 가능$kwStr"
                    } else {
                        "${nearest.poi.type.label} 전방 안내"
                    }
                    ResolvedAlert(
                        state = AlertState.REST_AREA_NEAR,
                        speedLimitKmh = fallbackSpeedLimitKmh,
                        remainingDistanceM = nearest.distanceM,
                        facilityName = nearest.poi.name,
                        message = chargerMsg,
                    )
                } else {
                    // 전방 정체 구간. null 또는 0 이하 거리면 skip → 다음 분기.
                    if (congestionDistM != null && congestionDistM > 0) {
                        // The average-speed suffix appears only for a positive speed; a blank road
                        // name falls back to a generic label.
                        val spdTag = if (congestionSpeedKmh != null && congestionSpeedKmh > 0) " (평균 ${congestionSpeedKmh}km/h)" else ""
                        ResolvedAlert(
                            state = AlertState.CONGESTION_NEAR,
                            speedLimitKmh = fallbackSpeedLimitKmh,
                            remainingDistanceM = congestionDistM,
                            facilityName = congestionRoadName?.takeIf { it.isNotBlank() } ?: "전방 정체 구간",
                            message = "전방 정체 구간 주의$spdTag",
                        )
                    } else {
                    // EV 충전소 알림: 임계 100 이상이면 항상 발화,
                    //   아니면 배터리가 1..임계 % 일 때만 발화.
                    val evAlertOk = if (evCh != null) {
                        // A threshold of 100 or more fires regardless of battery, even when it is
                        // unknown; otherwise 0 % and null never fire, e.g. threshold 30 fires at
                        // 25 but not at 31.
                        if (evChargerThresholdPct >= 100) true
                        else batteryPercent != null && batteryPercent in 1..evChargerThresholdPct
                    } else false
                    // If no EV alert qualifies, NORMAL is returned with null distance and POI name
                    // and an empty message.
                    if (evAlertOk) {
                        // evCh!! holds because evAlertOk is true only when evCh is non-null;
                        // missing counts become 0, which selects the generic "전방 급속충전소" text.
                        val total = evCh!!.poi.evTotalCount ?: 0
                        val avail = evCh.poi.evAvailableCount ?: 0
                        val evMaxKw = evCh.poi.evMaxOutputKw
                        val kwStr = if (evMaxKw != null) " (${evMaxKw}kW)" else ""
                        val evMsg = if (total > 0) "⚡ $avail/${total}대 가능$kwStr" else "전방 급속충전소"
                        ResolvedAlert(
                            state = AlertState.EV_CHARGER_NEAR,
                            speedLimitKmh = fallbackSpeedLimitKmh,
                            remainingDistanceM = evCh.distanceM,
                            facilityName = evCh.poi.name,
                            message = evMsg,
                        )
                    } else ResolvedAlert(AlertState.NORMAL, fallbackSpeedLimitKmh, null, null, "")
                    }
                }
            }
        }
    }
}
