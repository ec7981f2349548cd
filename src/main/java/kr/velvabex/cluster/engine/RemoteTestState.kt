/*
 * Holds the simulated test-mode state sent by the controller as an immutable data class, with
 * defaults for every field so that a partial update still yields a complete state. Its one method,
 * toProximity, turns the hazard or facility scenario into a proximity resolver result that holds a
 * single POI hit. The raw scenario string is uppercased and checked first, and the typed scenario
 * decides the result only when that string matches no hazard key. Every POI built here sits at
 * latitude and longitude 0.0, and its distance is remainingDistanceM unchanged.
 */
package kr.velvabex.cluster.engine

import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.Poi
import kr.velvabex.cluster.core.model.PoiType
import kr.velvabex.cluster.location.ProximityHit
import kr.velvabex.cluster.location.ProximityResult

/**
 * 조작기가 보내는 테스트 모드 시뮬 상태.
 *
 * [toProximity]로 근접 리졸버 결과(POI 1건 + 거리)로 변환한다. POI의 위도·경도는 의미 없는 0.0이고,
 * 거리는 [remainingDistanceM]를 그대로 쓴다.
 */
data class RemoteTestState(
    /** 테스트 모드 마스터 스위치. */
    val enabled: Boolean = false,
    /** 가짜 GPS 사용 여부. */
    val mockGpsActive: Boolean = false,
    /** 가짜 GPS 좌표. */
    val mockLat: Double = 37.4979,
    val mockLon: Double = 127.0276,
    /** 가짜 GPS 진행 방향(도). */
    val mockBearingDeg: Double = 0.0,
    /** 목적지 좌표와 이름. */
    val destLat: Double? = null,
    val destLon: Double? = null,
    val destName: String = "",
    /** 경로 총 거리(km). */
    val routeDistanceKm: Double? = null,
    val routeMinutes: Int? = null,
    val gear: Gear = Gear.P,
    val speedKmh: Int = 0,
    /** 제한속도(km/h). 단속카메라 POI에 그대로 실린다. */
    val speedLimitKmh: Int? = 80,
    val powerKw: Int = 0,
    /** 배터리(%). */
    val batteryPercent: Int = 78,
    val ignitionOn: Boolean = true,
    val scenario: SimScenario = SimScenario.NONE,
    /** 시나리오 문자열 — [scenario]에 없는 위험구간 키도 담는다. */
    val rawScenario: String = "NONE",
    /** 근접 거리(m). */
    val remainingDistanceM: Int = 380,
    /** POI 이름. 비어 있으면 시나리오별 기본 이름을 쓴다. */
    val facilityName: String = "",
    val doorOpenLabel: String = "",
    /** TPMS 4륜 공기압(bar). */
    val tpmsFlBar: Float = 2.68f,
    val tpmsFrBar: Float = 2.68f,
    val tpmsRlBar: Float = 2.68f,
    val tpmsRrBar: Float = 2.68f,
    val tpmsWarning: Boolean = false,
    // ── 내비 TBT 안내
    val tbtManeuver: String = "",
    val tbtDistanceM: Int = 200,
    val tbtRoadName: String = "",
    val nextTbtManeuver: String = "",
    val nextTbtDistanceM: Int = 0,
    val tbtLanes: String = "",
    val trafficBar: String = "",
    val weatherWarn: String = "",
    val contextAlertType: String = "",
    val contextAlertMsg: String = "",
    val signalState: String = "",
    /** 신호 남은 초. */
    val signalRemainSec: Int = 0,
    val weatherFx: String = "",
    val testVoiceCue: String = "",
    val tpegAlertType: String = "",
    val tpegAlertDistM: Int = 0,
    val tpegAlertMsg: String = "",
    /** 구간 단속 시뮬. */
    val sectionSpeedActive: Boolean = false,
    val sectionAvgSpeedKmh: Int = 0,
    val sectionRemainM: Int = 0,
    /** 구간 제한속도(km/h). */
    val sectionLimitKmh: Int = 100,
    val sectionProgress: Float = 0f,
    /** 지시 시각(epoch ms). 0=한 번도 안 보냄. */
    val updatedAt: Long = 0L,
) {
    /** 근접 리졸버 결과로 변환. POI 1건 + 거리. */
    fun toProximity(): ProximityResult {
        // 위험구간 시나리오 키는 [scenario]보다 먼저 본다. 결과의 해당 슬롯에 직접 채운다.
        when (rawScenario.uppercase()) {
            "DROWSY_SHELTER", "DROWSY_SHELTER_NEAR" -> {
                // Both shelter keys build the same POI. A blank or whitespace-only facilityName
                // falls back to the built-in name through ifBlank. With the default values, the
                // hit reports 380 m.
                val poi = Poi("remote-drowsy", PoiType.DROWSY_SHELTER,
                    facilityName.ifBlank { "안성 졸음쉼터" }, 0.0, 0.0)
                // This is a positional call. The hit goes into the third constructor slot, and the
                // first two slots stay null.
                return ProximityResult(null, null, ProximityHit(poi, remainingDistanceM))
            }
            "ACCIDENT_ZONE" -> {
                val poi = Poi("remote-acc", PoiType.ACCIDENT_ZONE,
                    facilityName.ifBlank { "사고 위험 구역" }, 0.0, 0.0)
                // Hazard branches return at once, so the typed scenario is ignored even when it is
                // CAMERA_NEAR. For example, rawScenario "accident_zone" matches here after
                // uppercasing.
                return ProximityResult(accidentZone = ProximityHit(poi, remainingDistanceM))
            }
            "SPEED_BUMP" -> {
                val poi = Poi("remote-bump", PoiType.SPEED_BUMP,
                    facilityName.ifBlank { "과속방지턱" }, 0.0, 0.0)
                return ProximityResult(speedBump = ProximityHit(poi, remainingDistanceM))
            }
            "SCHOOL_ZONE" -> {
                // The sixth Poi argument is fixed at 30. The camera case fills that same position
                // from speedLimitKmh.
                val poi = Poi("remote-school", PoiType.SCHOOL_ZONE,
                    facilityName.ifBlank { "어린이보호구역" }, 0.0, 0.0, 30)
                return ProximityResult(schoolZone = ProximityHit(poi, remainingDistanceM))
            }
            "FREEZING_ZONE" -> {
                val poi = Poi("remote-freeze", PoiType.FREEZING_ZONE,
                    facilityName.ifBlank { "결빙·미끄럼 주의구간" }, 0.0, 0.0)
                return ProximityResult(freezingZone = ProximityHit(poi, remainingDistanceM))
            }
            "SHARP_TURN" -> {
                val poi = Poi("remote-turn", PoiType.SHARP_TURN,
                    facilityName.ifBlank { "급회전 주의구간" }, 0.0, 0.0)
                // The hit goes into the ninth positional slot of ProximityResult, and the eight
                // slots before it are null.
                return ProximityResult(null, null, null, null, null, null, null, null,
                    ProximityHit(poi, remainingDistanceM))
            }
            "FOG_ZONE" -> {
                val poi = Poi("remote-fog", PoiType.FOG_ZONE,
                    facilityName.ifBlank { "안개 주의구간" }, 0.0, 0.0)
                // This fills the same ninth positional slot as the sharp-turn case.
                return ProximityResult(null, null, null, null, null, null, null, null,
                    ProximityHit(poi, remainingDistanceM))
            }
            "FLOOD_ZONE" -> {
                val poi = Poi("remote-flood", PoiType.FLOOD_ZONE,
                    facilityName.ifBlank { "상습 침수 주의구간" }, 0.0, 0.0)
                // The flood hit also goes into the ninth slot. Only the POI id, type and default
                // name differ from the fog branch.
                return ProximityResult(null, null, null, null, null, null, null, null,
                    ProximityHit(poi, remainingDistanceM))
            }
            "STEEP_SLOPE" -> {
                val poi = Poi("remote-slope", PoiType.STEEP_SLOPE,
                    facilityName.ifBlank { "급경사 내리막 주의" }, 0.0, 0.0)
                // This follows the same ninth-slot pattern as the three branches above it.
                return ProximityResult(null, null, null, null, null, null, null, null,
                    ProximityHit(poi, remainingDistanceM))
            }
        }
        // This is reached only when rawScenario matches none of the hazard keys, as with the
        // default "NONE". The when has no else branch, so a new SimScenario value needs its own
        // branch here before the code compiles.
        return when (scenario) {
            // This returns the shared empty result, so no POI hit is reported.
            SimScenario.NONE -> ProximityResult.None
            SimScenario.REST_AREA_NEAR -> {
                val poi = Poi("remote-rest", PoiType.REST_AREA,
                    facilityName.ifBlank { "휴게소" }, 0.0, 0.0)
                ProximityResult(restStop = ProximityHit(poi, remainingDistanceM))
            }
            // SPEED_OVER yields the same camera POI as CAMERA_NEAR. The limit may be null here
            // because speedLimitKmh is nullable.
            SimScenario.CAMERA_NEAR, SimScenario.SPEED_OVER -> {
                // The POI carries speedLimitKmh as its sixth argument, so the default state gives
                // a camera with a limit of 80 at 380 m.
                val poi = Poi("remote-cam", PoiType.SPEED_CAMERA,
                    facilityName.ifBlank { "단속카메라" }, 0.0, 0.0, speedLimitKmh)
                ProximityResult(camera = ProximityHit(poi, remainingDistanceM))
            }
        }
    }
}
