package kr.velvabex.cluster.ble

/**
 * BLE 로 보내는 보조 정보 묶음. 시각 필드 외에는 모두 기본값이 있다.
 */
data class BleAuxInfo(
    // 시각 (시, 분, 월, 일, 요일)
    val hour: Int,
    val minute: Int,
    val month: Int,
    val day: Int,
    val dayOfWeek: Int,
    val odometerKm: Int? = null,
    val efficiencyKmPerKwh: Double? = null,
    val sohPct: Double? = null,
    val sectionActive: Boolean = false,
    val sectionLimitKmh: Int = 0,
    val sectionAvgKmh: Int = 0,
    val sectionProgressPct: Int = 0,
    val sectionRemainM: Int? = null,
    val powerKw: Int? = null,
    val signalCode: Int = 0,
    val signalRemainSec: Int = 0,
    val weatherFxCode: Int = 0,
    val nextTbtCode: Int = 0,
    val nextTbtDistM: Int? = null,
    // 남은 경로 거리(km)
    val routeDistKm: Double? = null,
    val arrivalBatPct: Int? = null,
    val routeDest: String = "",
    val tbtLanes: String = "",
    val tpegMsg: String = "",
    val mediaTitle: String = "",
    val notifSender: String = "",
    val notifText: String = "",
    // ── TPMS ──
    // FL/FR/RL/RR 압력(bar). null=그 wheel 값 없음.
    val tpmsFlBar: Float? = null,
    val tpmsFrBar: Float? = null,
    val tpmsRlBar: Float? = null,
    val tpmsRrBar: Float? = null,
    // true=psi, false=bar.
    val tpmsUnitPsi: Boolean = true,
    val tpmsWarning: Boolean = false,
    // ── 도어 상태 — bit 마스크. 0=모두 닫힘.
    val doorOpenMask: Int = 0,
    // TPMS 가 이번 송출에 포함됐음을 명시.
    val includeTpmsTrailer: Boolean = false,
)
