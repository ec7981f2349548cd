/*
 * Turns two-finger drags reported by a GestureDetector into either map tilt or map rotation.
 * onDown stores the first finger's start point, and each onScroll reads two pointers. Until the
 * eighth scroll, onScroll only counts whether each movement looked like tilt or like rotation. On
 * the eighth call it fixes gestureMode from those counts and reports the start to the listener.
 * After that, each call changes the camera and posts a change callback to the main looper. Nothing
 * in this class resets the counters, the mode or the saved points between gestures.
 */
package com.brisavik.knsdk.gesture

import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent

import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.knmapview.TouchType

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil

class MapGestureHandler(val mapView: KNMapView) : GestureDetector.OnGestureListener {
    /**
     * Holds x and y for two pointers. Entries 0 and 1 come from onDown, and entries 2 and 3 come
     * from the second pointer on the first scroll that finds entry 2 still zero.
     */
    val downPoint = FloatArray(4)
    val prevPoint = FloatArray(4)
    var bearingAngle = 0f
    var scrollCount = 0
    var bearingCount = 0
    var tiltCount = 0
    val thresholds = GestureThresholds(0)
    /**
     * -1 means undecided, 0 means tilt, 1 means bearing and 2 means neither.
     */
    var gestureMode = -1

    /**
     * Y of each pointer from the previous onScroll call, used to measure movement for each call.
     */
    val lastPointerY = FloatArray(2)

    val tiltActive = AtomicBoolean(false)

    override fun onDown(e: MotionEvent): Boolean {
        downPoint[0] = e.x
        downPoint[1] = e.y
        return true
    }

    override fun onShowPress(e: MotionEvent) {}

    override fun onSingleTapUp(e: MotionEvent): Boolean = true

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // 8번째 스크롤에서 더 많이 감지된 제스처(틸트/베어링)로 모드 고정
        if (scrollCount == 8) {
            val midX = ((e1?.x ?: 0f) + e2.x) / 2f
            val midY = ((e1?.y ?: 0f) + e2.y) / 2f

            // When the counts are equal, for example 3 and 3, the last branch picks mode 2, and
            // then neither tilt nor bearing is applied.
            if (tiltCount > bearingCount) {
                gestureMode = 0
                tiltActive.set(true)

                // Clears isFixAngle before the start callback fires.
                mapView.knMapControlManager?.userLocation?.fixAngle = false
                mapView.knMapControlManager?.mapViewEventListener?.onTiltStarted(
                    mapView,
                    IntPoint(midX.toInt(), midY.toInt()),
                    mapView.currentCamera.tilt
                )
            } else if (bearingCount >= 0 && tiltCount < bearingCount) {
                gestureMode = 1
                tiltActive.set(false)

                mapView.knMapControlManager?.userLocation?.fixAngle = false
                mapView.knMapControlManager?.mapViewEventListener?.onBearingStarted(
                    mapView,
                    IntPoint(midX.toInt(), midY.toInt()),
                    mapView.currentCamera.rotation
                )
            } else {
                tiltActive.set(false)
                gestureMode = 2
            }
        }
        scrollCount++

        val currentPoint = FloatArray(4)
        // Reads pointer indices 0 and 1 only, so e2 is expected to carry two pointers.
        // currentPoint ends up as x0, y0, x1, y1.
        val pNum = 2
        var cX: Float
        var cY: Float
        var index = 0
        for (i in 0 until pNum) {
            e2.findPointerIndex(e2.getPointerId(i)).also {
                cX = e2.getX(it)
                cY = e2.getY(it)
            }
            currentPoint[index++] = cX
            currentPoint[index++] = cY
        }

        val moveThreshold = mapView.knMapControlManager?.mapCamera?.value?.let {
            // Zoom divided by 2000 and rounded to the nearest integer. For example, zoom 3000
            // gives 1.5, which rint rounds to 2. Later checks divide this by 1000 and add it to
            // touchSlop.
            Math.rint((it.zoom / 2000 * 10000f / 10000f).toDouble()).toFloat()
        } ?: 0f

        if (downPoint[2] == 0f) {
            downPoint[2] = currentPoint[2]
            downPoint[3] = currentPoint[3]
        }

        var tiltDelta = 0f
        var isTilting = false

        // 틸트 처리 (두 손가락 동일 방향 움직임)
        if (gestureMode == -1 || gestureMode == 0) {
            val camera = mapView.knMapControlManager?.mapCamera?.value

            // Tilt is only measured at or below zoomLimit. Otherwise tiltDelta stays 0 and
            // isTilting stays false.
            if (camera != null && camera.zoom <= thresholds.zoomLimit) {
                val currentY1 = currentPoint[1].toDouble()
                val currentY2 = currentPoint[3].toDouble()
                val prevY1 = lastPointerY[0].toDouble()
                val prevY2 = lastPointerY[1].toDouble()

                val isInsideScroll = gestureMode == 0

                val dx1 = abs(currentPoint[0] - downPoint[0])
                val dx2 = abs(currentPoint[2] - downPoint[2])

                // True when the pointer is above its down position, meaning y has decreased.
                val moved = currentY1 < downPoint[1] && currentY1 - downPoint[1] != 0.0
                val moved2 = currentY2 < downPoint[3] && currentY2 - downPoint[3] != 0.0

                var gestureStart = true

                val xMovedTooMuch = (dx1 > thresholds.distanceSlop) || (dx2 > thresholds.distanceSlop)
                // Sideways drift beyond distanceSlop blocks a tilt only while the mode is
                // undecided. Once the mode is tilt, drift is tolerated.
                if (!isInsideScroll && xMovedTooMuch) {
                    gestureStart = false
                }

                // Both fingers must agree on moving up, or both must not.
                val sameDirection = moved == moved2
                gestureStart = gestureStart && sameDirection

                val previousY: Double
                // Follows the pointer lower on screen, the one with larger y. The difference is
                // positive when that pointer moves up. A difference of at least half of maxDelta
                // is scaled by diff/maxDelta, so with maxDelta 100 a diff of 60 becomes 36.
                var movementY: Double = if (currentY1 > currentY2) {
                    previousY = prevY1
                    val diff = previousY - currentY1
                    if (diff < thresholds.maxDelta / 2f) diff else (diff * diff / thresholds.maxDelta)
                } else {
                    previousY = prevY2
                    val diff = previousY - currentY2
                    if (diff < thresholds.maxDelta / 2f) diff else (diff * (diff / thresholds.maxDelta))
                }

                // Saved after use, so the next call measures from this one.
                lastPointerY[0] = currentY1.toFloat()
                lastPointerY[1] = currentY2.toFloat()

                // Movement counts only if the fingers agree and its size lies between touchSlop
                // and maxDelta inclusive.
                if (!(gestureStart && abs(movementY) >= thresholds.touchSlop && abs(movementY) <= thresholds.maxDelta)) {
                    movementY = 0.0
                }
                tiltDelta = movementY.toFloat() / 2f
                isTilting = abs(tiltDelta) > moveThreshold / 1000f + thresholds.touchSlop
            }

            if (gestureMode == 0) {
                if (mapView.touchEnable[mapView.PITCH_GESTURE_ENABLE] && mapView.useTiltGesture) {
                    val midX = (currentPoint[0] + currentPoint[2]) * 0.5f
                    val midY = (currentPoint[1] + currentPoint[3]) * 0.5f

                    // Applies the tilt now and posts the listener update to the main thread.
                    mapView.pitchToRadianInPos(tiltDelta, false)
                    Handler(Looper.getMainLooper()).post { postTiltChanging(this, midX, midY) }
                }
                // In tilt mode the bearing logic is never reached.
                return true
            }

            // While undecided, a tilt-like move counts as a tilt vote and skips the bearing check
            // for this event.
            if (isTilting) {
                tiltCount++
                return true
            }
        }

        // 베어링 처리 (두 손가락 회전)
        if (gestureMode == -1 || gestureMode == 1) {
            // Angle in degrees, from -180 to 180, of the line from pointer 0 to pointer 1,
            // computed as atan2 of dx over dy.
            val angle = Math.toDegrees(atan2(currentPoint[2].toDouble() - currentPoint[0], currentPoint[3].toDouble() - currentPoint[1]))
            // Maps the angle into the range 0 to 360. For example, -90 gives ceil(0.25)·360 − 90 =
            // 270, and 90 stays 90.
            val currentAngle = (ceil(-angle / 360.0) * 360.0 + angle).toFloat()
            var delta = bearingAngle - currentAngle
            // Handles the wrap past 0/360. For example, a previous angle of 355 and a current
            // angle of 5 give a delta of 350, which becomes 350 − 360 = −10.
            if (abs(delta) > 300f) {
                val sign = if (delta < 0f) -1 else 1
                delta -= sign * 360f
            }
            bearingAngle = currentAngle

            // A delta beyond bearingLimit becomes 0, so a jump, such as the first reading against
            // the initial 0, does nothing.
            val magnitude = if (abs(delta) > thresholds.bearingLimit) 0f else delta
            if (abs(magnitude) >= moveThreshold / 1000f + thresholds.touchSlop &&
                abs(magnitude) <= thresholds.bearingLimit) {
                if (gestureMode == 1) {
                    if (mapView.touchEnable[mapView.ROTATE_GESTURE_ENABLE] && mapView.useBearingGesture) {
                        val midX = (currentPoint[0] + currentPoint[2]) * 0.5f
                        val midY = (currentPoint[1] + currentPoint[3]) * 0.5f

                        // Rotates around the finger midpoint by the negated delta times
                        // bearingScale.
                        mapView.rotateToCamera(midX, midY, -1 * magnitude * thresholds.bearingScale, false)
                        Handler(Looper.getMainLooper()).post { postBearingChanging(this, midX, midY) }
                        return true
                    }
                    return true
                } else {
                    // While undecided, a rotation-like move counts as a bearing vote.
                    bearingCount++
                    return true
                }
            }
        }

        return true
    }

    override fun onLongPress(e: MotionEvent) {}

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean = true


    /**
     * Skips the notification when both upToDoubleTapTouchType and nowTouchType are TOUCH_IDLE at
     * the moment the posted task runs.
     */
    private fun postTiltChanging(handler: MapGestureHandler, centerX: Float, centerY: Float) {
        if (mapView.knMapControlManager?.upToDoubleTapTouchType == TouchType.TOUCH_IDLE &&
            mapView.knMapControlManager?.nowTouchType == TouchType.TOUCH_IDLE) {
            return
        }

        handler.mapView.knMapControlManager?.mapViewEventListener?.apply {
            val point = IntPoint(
                centerX.toInt(),
                centerY.toInt()
            )

            onTiltChanging(mapView, point, mapView.currentCamera.tilt)
        }
    }

    /**
     * Runs on the main looper. It reads currentCamera.rotation when the task runs, not when it was
     * posted.
     */
    private fun postBearingChanging(handler: MapGestureHandler, centerX: Float, centerY: Float) {
        handler.mapView.knMapControlManager?.mapViewEventListener?.apply {
            val point = IntPoint(
                centerX.toInt(),
                centerY.toInt()
            )

            onBearingChanging(mapView, point, mapView.currentCamera.rotation)
        }
    }
}
