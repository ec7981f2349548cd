package kr.velvabex.cluster.ui.cluster

import kr.velvabex.cluster.core.settings.OverspeedFlashMode
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel
import kr.velvabex.cluster.core.settings.TirePressureUnit
import kr.velvabex.cluster.service.IncomingAppNotification
import kr.velvabex.cluster.vehicle.TeslaMateSnapshot

/**
 * 클러스터 디스플레이의 **요소별 표시 여부·동작 설정** 스냅샷.
 *
 * @param showNavDestination 네비 목적지 배너
 * @param showGearBar 기어 / 과속
 * @param showSpeedLimitSign 속도제한 표지판
 * @param showBatteryRange 배터리·잔여 주행거리
 * @param showStatusChips 상태 칩 행
 * @param showTpms 타이어 공기압 블럭
 * @param tpmsShowWarningOnly 경고 상태일 때만 TPMS 블럭 노출
 * @param tirePressureUnit TPMS 수치 단위
 * @param showCabinTemp 실내 온도 블럭
 * @param showClosureAlert 도어 열림 경고
 * @param showMediaAndOdo 재생 경과 / ODO
 * @param showMiniMap 미니맵
 * @param showWeather 외부 날씨 칩
 * @param showClock 시계
 * @param fullChargeRangeKm 완충 시 주행거리(km)
 * @param isDarkTheme 다크 테마 사용 여부
 * @param carModel 표시할 Tesla 차체 모델
 * @param carColor 표시할 페인트 색
 * @param useRealtime3dModel true=실시간 3D 렌더, false=영상 모드
 */
data class ClusterDisplayOptions(
    val showNavDestination: Boolean = true,
    val showGearBar: Boolean = true,
    val showSpeedLimitSign: Boolean = true,
    val showBatteryRange: Boolean = true,
    val showStatusChips: Boolean = true,
    val showTpms: Boolean = true,
    val tpmsShowWarningOnly: Boolean = true,
    val tirePressureUnit: TirePressureUnit = TirePressureUnit.PSI,
    val showCabinTemp: Boolean = true,
    val showClosureAlert: Boolean = true,
    val showMediaAndOdo: Boolean = true,
    val showMiniMap: Boolean = true,
    val showWeather: Boolean = true,
    val showClock: Boolean = true,
    val fullChargeRangeKm: Int = 450,
    val isDarkTheme: Boolean = true,
    val carModel: TeslaCarModel = TeslaCarModel.MODEL_Y,
    val carColor: TeslaCarColor = TeslaCarColor.PEARL_WHITE,
    /** 사용자가 지정한 커스텀 랩 파일명. null=미지정. */
    val customWrapFileName: String? = null,
    /** true=실시간 3D 렌더, false=영상 모드. */
    val useRealtime3dModel: Boolean = true,
    /** TeslaMate 스냅샷. null=미설정/미수신. */
    val teslaMate: TeslaMateSnapshot? = null,
    val showTeslaMateHud: Boolean = true,
    /** CarBook HUD 요약 문자열. */
    val carBookHudSummary: String = "",
    /** CarBook 평균 연비 (km/kWh). null=미설정/미수신. */
    val avgEfficiencyKmPerKwh: Double? = null,
    /** 다른 앱 푸시 알림 (null=미수신) */
    val incomingNotification: IncomingAppNotification? = null,
    /** 과속 인디케이터 동작 모드. 기본 ALWAYS. */
    val overspeedFlashMode: OverspeedFlashMode = OverspeedFlashMode.ALWAYS,
    /** true면 무음/음소거 상태. */
    val isSilentOrMuted: Boolean = false,
)
