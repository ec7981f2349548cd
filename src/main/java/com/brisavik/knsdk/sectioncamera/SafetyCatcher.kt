/*
 * Tracks the vehicle's position relative to a detection line that ends at a safety target, one GPS
 * fix at a time, and reports a KNSCSafetyState. update forwards each fix to updateState until the
 * state becomes Released, after which the state never changes. updateState tests, in order, a
 * square box around the target, the distance to the line, a heading within ±30 degrees of the
 * target angle, and the side of the line. catchCount then smooths transitions into and out of
 * Catched. Both currentState and catchCount carry over between calls, so one instance must be fed
 * fixes in order.
 */
package com.brisavik.knsdk.sectioncamera

import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.actor.LineSegment
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.common.util.NearestPointFinder
import com.brisavik.knsdk.guidance.knsafetyguidance.KNSCSafetyState

class SafetyCatcher(
    safety: SegmentGuidance
) {
    val safety:SafetyData = safety
    var catchCount:Int = 0
    var currentState = KNSCSafetyState.KNSCSafetyState_Init

    fun update(aGpsData: KNGPSData): KNSCSafetyState {
        val aGpsPos = aGpsData.pos
        GeoUtils.distance(aGpsPos.x, aGpsPos.y, safety.target.pos.x.toDouble(), safety.target.pos.y.toDouble())
        // Released is terminal: once it is set, fixes are ignored.
        if (currentState != KNSCSafetyState.KNSCSafetyState_Released) {
            when(safety.getKind()) {
                1 ->
                    updateState(aGpsData)
                5 ->
                    updateState(aGpsData)
                else ->
                    updateState(aGpsData)
            }
        }

        return currentState
    }

    fun updateState(aGpsData: KNGPSData) {

        do {
            // An invalid fix leaves both the state and the count unchanged.
            if (!aGpsData.valid) break

            var aCatchState = KNSCSafetyState.KNSCSafetyState_OutOfSight
            do {
                // The box half-width grows with speed, e.g. speed 60 gives 165 + 30 = 195, so the
                // box is 390 across, centred on the target.
                val aDist = 165 + (aGpsData.speed shr 1)
                val aBoundary = MBR(IntPoint((safety.target.pos.x - aDist), (safety.target.pos.y - aDist)), IntPoint((safety.target.pos.x + aDist), (safety.target.pos.y + aDist)))

                if (!GeoUtils.contains(aBoundary, aGpsData.intPos)) break

                // 단속지점 방향 기준으로 검출선 시작점까지의 오프셋 계산
                val aShift = run {
                    val aBase = IntPoint(0,0)
                    // The x offset uses the table entry at the target angle and the y offset uses
                    // the entry at the angle plus 90. Each is multiplied by the radius and then
                    // shifted left by 10, because shl binds looser than *.
                    val aRadius = (125 + (aGpsData.speed shr 1))
                    val aIdx = safety.target.idx
                    val aTheta = (aIdx + 360) % 360
                    val aTheta2 = (aIdx + 90 + 360) % 360
                    IntPoint(
                        aBase.x + ((if (aTheta < 180) GeoUtils.sinTable[aTheta] else -GeoUtils.sinTable[aIdx - 180]) * aRadius shl 10),
                        aBase.y + ((if (aTheta2 < 180) GeoUtils.sinTable[aTheta2] else -GeoUtils.sinTable[aIdx + 90 - 180]) * aRadius shl 10)
                    )
                }

                // The line runs from the shifted point to the target itself.
                val aTestLine = LineSegment(IntPoint((safety.target.pos.x - aShift.x), (safety.target.pos.y - aShift.y)), IntPoint(safety.target.pos.x, safety.target.pos.y))


                val aNearest = NearestPointFinder()
                val aCarPos = IntPoint(aGpsData.pos.x.toInt(), aGpsData.pos.y.toInt())

                // find sets both distance and side, and the checks below use both.
                aNearest.find(aCarPos, aTestLine)

                // 검출선과의 거리가 40 미만인 경우에만 확인한다
                if (aNearest.distance >= 40) break

                // 진행방향이 단속지점 방향의 ±30도 범위안에 있어야 한다
                val aStartAngle: Int = (safety.target.idx + 330) % 360
                // Window example: idx 90 gives 60..120; idx 10 gives start 340 and goal 40, which
                // wraps and is handled by the else branch.
                val aGoalAngle: Int = (safety.target.idx + 390) % 360


                val aWithinAngle: Boolean = if (aStartAngle < aGoalAngle) {
                    aGpsData.angle in aStartAngle..aGoalAngle
                } else {
                    aGpsData.angle <= aGoalAngle || aGpsData.angle >= aStartAngle
                }

                if (!aWithinAngle) {
                    // 진행방향이 다른 경우
                    aCatchState = KNSCSafetyState.KNSCSafetyState_InSight
                    break
                }

                // 검출선 기준 차량의 위치에 따라 상태를 결정한다
                aCatchState = when (aNearest.side) {
                    // Side 0 maps to ReadyToCatch, side 1 to Catched, and any other side to
                    // Released.
                    0 ->
                        KNSCSafetyState.KNSCSafetyState_ReadyToCatch
                    1 ->
                        KNSCSafetyState.KNSCSafetyState_Catched
                    else ->
                        KNSCSafetyState.KNSCSafetyState_Released
                }
            } while (false)
            // OutOfSight 인 경우, 검출영역 밖에 있는 상황
            // inSight 인 경우, 검출영역 안이지만 진행방향이 다른 상황
            // readyToCatch, catched 인 경우, 검출선 기준 차량의 위치에 따른 상황
            when (aCatchState) {
                // If the previous state is Catched, each fix that is out of the box or off-heading
                // spends one count and stays Catched; e.g. count 3 holds for three more fixes.
                KNSCSafetyState.KNSCSafetyState_OutOfSight,
                KNSCSafetyState.KNSCSafetyState_InSight -> {
                    // 이미 검출된 상태라면, 남은 검출 횟수 동안 검출 상태를 유지한다
                    if (currentState == KNSCSafetyState.KNSCSafetyState_Catched) {
                        if (catchCount > 0) {
                            catchCount--
                            aCatchState =  KNSCSafetyState.KNSCSafetyState_Catched
                        }
                    }
                }
                KNSCSafetyState.KNSCSafetyState_ReadyToCatch -> {
                    // The count saturates at 3.
                    if (catchCount < 3) catchCount++
                }
                KNSCSafetyState.KNSCSafetyState_Catched -> {
                    // 검출된 횟수만큼 증가한다, 3회 미만이면 검출 대기 상태로 유지한다
                    if (catchCount < 3) {
                        catchCount++
                        aCatchState = KNSCSafetyState.KNSCSafetyState_ReadyToCatch
                    }
                }
                else -> {
                }
            }
            // A Released result from the side test sticks, because update skips all later fixes.
            currentState = aCatchState
        } while (false)
    }
}
