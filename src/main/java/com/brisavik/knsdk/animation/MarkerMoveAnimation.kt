/*
 * Moves a map marker toward a target coordinate in up to 60 evenly spaced suspended steps, writing
 * each intermediate point to the marker's coordinate. The marker's animating flag is shared state:
 * run clears it, loops while it is false, and ends early via a swallowed exception if it becomes
 * true during the run. The finally block always requests a render update and notifies the marker's
 * action observer, whether the move finished or was interrupted.
 */
package com.brisavik.knsdk.animation

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import kotlinx.coroutines.delay

class MarkerMoveAnimation (private val totalDuration: Long, private val scale: Float, private val marker: KNMapMarker, private val targetPoint: FloatPoint) {
    suspend fun run() {
        try {
            var dx = 0.0f
            var dy = 0.0f
            var prevPoint = FloatPoint()
            var elapsedTime = System.currentTimeMillis()
            // Per-step delay in milliseconds; for example, totalDuration 1000 and scale 60 give
            // (1000 - 60) / 60 * 1.5 = 23.5, truncated to 23.
            val duration = ((totalDuration - scale) / scale * 1.5).toLong()

            val originalX = marker.coordinate.x
            val originalY = marker.coordinate.y

            // A zero target component leaves that axis delta at zero, so the marker stays put on
            // that axis.
            if (targetPoint.x != 0.0f) {
                dx = targetPoint.x - originalX
            }
            if (targetPoint.y != 0.0f) {
                dy = targetPoint.y - originalY
            }

            val moveX = dx / scale
            val moveY = dy / scale

            val negativeX = dx < 0.0f
            val negativeY = dy < 0.0f

            marker.animating = false

            var loop = 1
            while (!marker.animating) {
                if (marker.animating) {
                    marker.renderUpdateCommand?.onUpdateRenderer(480)
                    throw Exception("over run")
                }

                // elapsedTime starts as the wall-clock time, so the first step runs without
                // waiting; after that it holds the previous step's work time, which is subtracted
                // from the delay.
                delay(if (elapsedTime > duration) 0L else duration - elapsedTime)

                val startTime = System.currentTimeMillis()

                if (marker.animating) {
                    marker.renderUpdateCommand?.onUpdateRenderer(480)
                    throw Exception("over run")
                }

                val nextPoint = FloatPoint(
                    moveX * loop + originalX,
                    moveY * loop + originalY
                )

                if (prevPoint.x == 0.0f) {
                    prevPoint = nextPoint
                    marker.coordinate = nextPoint
                }
                else {
                    // Steps that would move against the overall direction are skipped
                    val subPoint = nextPoint.minus(prevPoint)
                    val isReversedX = subPoint.x != 0.0f && (subPoint.x < 0.0f) != negativeX
                    val isReversedY = subPoint.y != 0.0f && (subPoint.y < 0.0f) != negativeY

                    if (!isReversedX && !isReversedY) {
                        prevPoint = nextPoint
                        marker.coordinate = nextPoint
                    }
                }

                // The 60th step ends the loop by setting animating and snapping to targetPoint,
                // whatever scale is.
                if (loop + 1 <= 60) {
                    loop += 1
                } else {
                    marker.animating = true
                    marker.coordinate = targetPoint
                }

                elapsedTime = System.currentTimeMillis() - startTime
            }
        } catch (t: Exception) {

        } finally {
            marker.renderUpdateCommand?.onUpdateRenderer(480)

            marker.markerActionObserver?.finishMoveMarker(marker)
        }
    }
}
