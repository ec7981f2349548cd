/*
 * Clips the straight segment between a polyline's first and last positions against a rectangle,
 * using region codes in the Cohen–Sutherland style, and writes the result back into the polyline.
 * Callers set xMin, yMin, xMax and yMax before calling clipLine. regionCode classifies a point
 * against those bounds. clipLine then keeps moving an outside endpoint onto a boundary until both
 * codes read inside, both share an outside bit, or ten passes run out.
 */
package com.brisavik.knsdk.map.uicustomsupport.utils

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline

class KNMapLineClipping { // 뷰에 보여지는 영역 지정
    var xMin = 0f
    var yMin = 0f
    var xMax = 0f
    var yMax = 0f

    // 영역 코드 반환 함수
    fun regionCode(x: Float, y: Float): LineIntegratedType {
        // 값이 0인 코드에서 시작
        var value = if (LineIntegratedType.LEFT.value == 0) {
            LineIntegratedType.LEFT.value
        } else if (LineIntegratedType.RIGHT.value == 0) {
            LineIntegratedType.RIGHT.value
        } else if (LineIntegratedType.BOTTOM.value == 0) {
            LineIntegratedType.BOTTOM.value
        } else {
            LineIntegratedType.INSIDE.value
        }
        // At most one horizontal and one vertical bit is OR-ed in, starting from whichever
        // constant has value 0.
        if (x < xMin) {
            value = value or LineIntegratedType.LEFT.value
        } else if (x > xMax) {
            value = value or LineIntegratedType.RIGHT.value
        }
        if (y < yMin) {
            value = value or LineIntegratedType.BOTTOM.value
        } else if (y > yMax) {
            value = value or LineIntegratedType.TOP.value
        }

        // A set TOP or BOTTOM bit maps back to that constant first, then RIGHT or LEFT, so a
        // corner reports its vertical side. Only a value with no outside bit returns INSIDE.
        return if ((value and LineIntegratedType.TOP.value) != 0) {
            LineIntegratedType.TOP
        } else if ((value and LineIntegratedType.BOTTOM.value) != 0) {
            LineIntegratedType.BOTTOM
        } else if ((value and LineIntegratedType.RIGHT.value) != 0) {
            LineIntegratedType.RIGHT
        } else if ((value and LineIntegratedType.LEFT.value) != 0) {
            LineIntegratedType.LEFT
        } else {
            LineIntegratedType.INSIDE
        }
    }

    // 선을 클리핑하고 수정된 좌표 반환 함수
    fun clipLine(
        originalGoalLinePoint: FloatPoint,
        polyline: KNMapPolyline,
        isResetPosition: Boolean
    ): KNMapPolyline {

        // With fewer than two positions there is no segment, so the polyline comes back unchanged.
        if (polyline.position.size < 2) {
            return polyline
        }

        // A reset puts the original goal point back as the last position, with the backup flag
        // true, and skips clipping.
        if (true == isResetPosition) {
            polyline.lastPositionWithBackUpUpdate(FloatPoint(originalGoalLinePoint.x, originalGoalLinePoint.y), true)
            return polyline
        }

        // Only the first and last positions take part; intermediate positions are neither read nor
        // changed.
        var startPoint = polyline.position.first()
        var endPoint = polyline.position.last()

        var (x1, x2) = startPoint.x to endPoint.x
        var (y1, y2) = startPoint.y to endPoint.y

        var clipped = false

        // 초기에 선분이 영역 밖에 있는지 판단
        var (code1, code2) = regionCode(x1, y1) to regionCode(x2, y2)

        // 클리핑
        var iteration = 10


        // 클리핑 루프 실행
        while (iteration > 0) {
            // The ten-pass cap bounds the loop. If neither exit is reached, clipped stays false
            // and the polyline is returned untouched.
            --iteration

            // 선분이 영역 안에 있을 경우
            if ((code1.value or code2.value) == 0) {
                clipped = true
                break
            }
            // 선분이 영역 밖에 있을 경우
            else if ((code1.value and code2.value) != 0) {
                break
            }
            else {
                var (x, y) = 0.0f to 0.0f

                // The endpoint still outside is moved, and the start point takes precedence.
                var clipCode = if (code1.value != 0) {
                    code1
                } else {
                    code2
                }

                // 클리핑 코드에 따라 선분 조정
                if ((clipCode.value and LineIntegratedType.TOP.value) != 0) {
                    // The crossing point comes from the segment's slope. For example, from (0,0)
                    // to (10,20) with yMax 10, x = 0 + 10 * 10 / 20 = 5, giving (5,10).
                    y = yMax
                    x = x1 + (x2 - x1) * (y - y1) / (y2 - y1)
                }
                else if ((clipCode.value and LineIntegratedType.BOTTOM.value) != 0) {
                    y = yMin
                    x = x1 + (x2 - x1) * (y - y1) / (y2 - y1)
                }
                else if ((clipCode.value and LineIntegratedType.RIGHT.value) != 0) {
                    x = xMax
                    y = y1 + (x - x1) * (y2 - y1) / (x2 - x1)
                }
                else {
                    x = xMin
                    y = y1 + (x - x1) * (y2 - y1) / (x2 - x1)
                }

                // The moved endpoint gets a fresh region code, so the next pass tests the
                // shortened segment.
                if (clipCode.value == code1.value) {
                    x1 = x
                    y1 = y

                    code1 = regionCode(x, y)
                }
                else {
                    x2 = x
                    y2 = y

                    code2 = regionCode(x, y)
                }
            }
        }

        // 선분이 클리핑 되었다면 클리핑된 좌표를 사용
        if (clipped) {
            val p1 = FloatPoint(x1, y1)
            val p2 = FloatPoint(x2, y2)

            // When both clipped ends coincide, the start keeps its original coordinates and the
            // end is restored to the goal point, so the line does not collapse to one point.
            if (p1 == p2) {
                polyline.firstPositionUpdate(FloatPoint(startPoint.x, startPoint.y))

                polyline.lastPositionWithBackUpUpdate(FloatPoint(originalGoalLinePoint.x, originalGoalLinePoint.y), false)
            }
            else {
                // Otherwise the clipped endpoints replace the first and last positions, with the
                // backup flag false.
                polyline.firstPositionUpdate(p1)
                polyline.lastPositionWithBackUpUpdate(p2, false)
            }
        }

        return polyline
    }
}
