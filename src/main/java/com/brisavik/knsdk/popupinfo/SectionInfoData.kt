/*
 * Holds one route section row: its order, position, direction and road name, speed, guidance image
 * resource name, current and previous traffic state, connecting-line state, and a mutable checked
 * flag.
 */
package com.brisavik.knsdk.popupinfo

import com.brisavik.knsdk.ui.component.TrafficLinePointState
import com.brisavik.knsdk.ui.component.TrafficState

data class SectionInfoData(
    val order: Int,
    val posX: Double,
    val posY: Double,
    val direction: String, // 방면
    val roadName: String, // 도로명
    val speed: Int, // 속도
    val rgImgResName: String, // 이미지 리소스 명
    val trafficState: TrafficState, // 현재 상태
    val prevTrafficState: TrafficState, // 이전 상태
    val trafficLinePointState: TrafficLinePointState, // 연결선 상태
    var checked: Boolean = false
) {
}
