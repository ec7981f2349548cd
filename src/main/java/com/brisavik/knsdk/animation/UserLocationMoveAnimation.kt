/*
 * Animates the user-location marker toward a target coordinate and, optionally, a target heading,
 * in up to 60 suspended steps. Each step places the coordinate at the original point plus loop
 * times the per-step offset, and adds a fixed angle increment through appendAngle. The shared
 * animating flag is cleared at the start; if something sets it during the run, the loop throws,
 * and the catch snaps the coordinate to the target. The finally block always fires the
 * animation-ended listener and then a render update.
 */
package com.brisavik.knsdk.animation

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import kotlinx.coroutines.delay

class UserLocationMoveAnimation (private val totalDuration: Long, private val scale: Float, private val userLocation: KNMapUserLocation, private val targetPoint: FloatPoint, private val angle: Float) {
    suspend fun run() {
        try {
            var dx = 0.0f
            var dy = 0.0f
            var prevPoint = FloatPoint()
            var elapsedTime = System.currentTimeMillis()
            // Unlike the marker animation there is no 1.5 factor: totalDuration 1000 and scale 60
            // give (1000 - 60) / 60 = 15.67, truncated to 15 ms per step.
            val duration = ((totalDuration - scale) / scale).toLong()

            val originalX = userLocation.coordinate.x
            val originalY = userLocation.coordinate.y
            val originalAngle = userLocation.angle

            if (targetPoint.x != 0.0f) {
                dx = targetPoint.x - originalX
            }
            if (targetPoint.y != 0.0f) {
                dy = targetPoint.y - originalY
            }

            // -999 means no target angle was given
            var angleDx = 0.0f
            if (angle != -999.0f) {
                angleDx = userLocation.calculateAngle(angle, (originalAngle % 360.0f))
            }

            val moveX = dx / scale
            val moveY = dy / scale

            // This rotation is applied on every iteration, so over 60 steps the total turn is
            // angleDx * 60 / scale.
            val angleMovement = angleDx / scale

            val negativeX = dx < 0.0f
            val negativeY = dy < 0.0f

            userLocation.animating = false

            var loop = 1
            while (!userLocation.animating) {
                if (userLocation.animating) {
                    userLocation.renderUpdateCommand?.onUpdateRenderer(480)
                    throw Exception("over run_1")
                }

                delay(if (elapsedTime > duration) 0L else duration - elapsedTime)

                val startTime = System.currentTimeMillis()

                if (userLocation.animating) {
                    userLocation.renderUpdateCommand?.onUpdateRenderer(480)
                    throw Exception("over run_2")
                }

                val nextPoint = FloatPoint(
                    moveX * loop + originalX,
                    moveY * loop + originalY
                )

                // Until a point with nonzero x has been stored, the step is applied without the
                // direction check.
                if (prevPoint.x == 0.0f) {
                    prevPoint = nextPoint
                    userLocation.coordinate = nextPoint
                }
                else {
                    // Steps that would move against the overall direction are skipped
                    val subPoint = nextPoint.minus(prevPoint)
                    val isReversedX = subPoint.x != 0.0f && (subPoint.x < 0.0f) != negativeX
                    val isReversedY = subPoint.y != 0.0f && (subPoint.y < 0.0f) != negativeY

                    if (!isReversedX && !isReversedY) {
                        prevPoint = nextPoint
                        userLocation.coordinate = nextPoint
                    }
                }

                userLocation.appendAngle(angleMovement)

                if (loop + 1 <= 60) {
                    loop += 1
                } else {
                    userLocation.animating = true
                    userLocation.coordinate = targetPoint
                }

                elapsedTime = System.currentTimeMillis() - startTime
            }
        } catch (t: Exception) {
            // Any exception, including the interruption ones thrown above, leaves the user
            // location at the target rather than part of the way there.
            userLocation.coordinate = targetPoint
        } finally {
            userLocation.eventListener?.userLocationAnimationEnded(userLocation.mapView, userLocation)
            userLocation.renderUpdateCommand?.onUpdateRenderer(480)
        }
    }
}
