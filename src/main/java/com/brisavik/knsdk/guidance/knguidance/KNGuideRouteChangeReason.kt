/*
 * Numeric codes for why the guided route changed; the Korean comments name each case, and the
 * codes skip 8.
 */
package com.brisavik.knsdk.guidance.knguidance

enum class KNGuideRouteChangeReason(val value: Int) {
    KNGuideRouteChangeReason_ValidGpsReceive(0), // 유효한 GPS 수신시
    KNGuideRouteChangeReason_OutOfRoute(1), // 경로이탈
    KNGuideRouteChangeReason_DynamicChanged(2), // 실시간 경로 변경
    KNGuideRouteChangeReason_UserReroute(3), // 사용자 경로 요청
    KNGuideRouteChangeReason_SecondaryRouteSelected(4), // 세컨더리 경로 선택
    KNGuideRouteChangeReason_ViaAdded(5), // 경유지 추가
    KNGuideRouteChangeReason_ViaDeleted(6), // 경유지 삭제
    /**
     * These last two cases carry no inline description.
     */
    KNGuideRouteChangeReason_GuideContinued(7),
    KNGuideRouteChangeReason_DeviationIndoor(9);

    companion object
}
