/*
 * Drives two map-control tasks on a KNMapControlManager passed in as an argument. The first
 * appends or replaces debug log text and, when the debug view is on, paints the latest lines into
 * a bitmap handed to the renderer's car canvas. The second steps a fling animation frame by frame
 * through moveToCamera and then closes the fling gesture. Both methods read and write state on the
 * passed manager (mapName, touch types, fling destination) rather than on this instance. The fling
 * loop checks stop conditions from the renderer and the scroll listener between frames, and only
 * after the loop ends does it report the end of panning and clear the listener's pending flag.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import com.brisavik.knsdk.actor.ControlCallback
import com.brisavik.knsdk.actor.LogViewFlags
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.KNLogWriter
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.gesture.CameraScrollListener
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.knmapview.TouchType
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.maprender.MapRenderer
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class KNMapControlManager {

    /**
     * Runs on the shared app dispatcher. When skipPrepoloadPort is true, the text plus a newline
     * is appended to mapName and true is passed to writeMessage. Otherwise the text replaces
     * mapName and false is passed.
     */
    suspend fun debugLogLauncher(
        skipPrepoloadPort: Boolean,
        mapControlManager: KNMapControlManager,
        logText: String
    ) {
        val dispatcher = CoroutineScope(AppDispatchers.getDispatcher())
        val context = dispatcher.coroutineContext
        withContext(context) {
            if (skipPrepoloadPort) {
                mapControlManager.mapName = mapControlManager.mapName + logText + "\n"
                KNLogWriter.writeMessage(true, logText + "\n", mapControlManager.logFileName)
            } else {
                mapControlManager.mapName = logText
                KNLogWriter.writeMessage(false, logText, mapControlManager.logFileName)
            }
            // With the debug view on, drawing also needs LogViewFlags.logViewEnabled and a
            // non-null canvas, and either one missing ends the block without drawing. With the
            // debug view off, a tick with a null callback is posted to the main looper instead.
            if (mapControlManager.localDipUtils.isDebugViewEnabled()) {
                if (!LogViewFlags.logViewEnabled) {
                    return@withContext
                }
                val carCanvas = KNCarCanvas(250, 250, true)
                val canvas = carCanvas.canvas
                if (canvas == null) {
                    return@withContext
                }
                // Splitting on newlines means an appended log such as "a\n" yields ["a", ""], so
                // the trailing empty entry counts among the six lines shown.
                val messageList = ArrayList<String>(mapControlManager.mapName.split("\n"))
                var yPos = 0.0f
                val bounds = Rect()
                canvas.drawColor(Color.parseColor("#aa333333"))

                // Draws the last six log lines, wrapping each to the canvas width
                for ((messageIndex, displayText) in messageList.asReversed().take(6).withIndex()) {
                    // With ten messages the newest line (messageIndex 0) is labelled [4], so
                    // labels count up while lines run from newest to oldest.
                    val formattedText = "[" + (messageList.size - 6 + messageIndex) + "] " + displayText
                    val paint = mapControlManager.renderer?.paint
                    if (paint != null) {
                        var startIndex = 0
                        while (startIndex < formattedText.length) {
                            val remainingText = formattedText.substring(startIndex)
                            // breakText counts how many characters fit the canvas width, or 800
                            // when the width is unknown. Each pass draws that slice and advances
                            // startIndex by it, so the loop ends once the whole string is
                            // consumed.
                            val breakCount = paint.breakText(remainingText, true, carCanvas.canvas?.width?.toFloat() ?: 800.0f, null)
                            val endIndex = startIndex + breakCount
                            val lineText = formattedText.substring(startIndex, endIndex)
                            paint.getTextBounds(formattedText, startIndex, endIndex, bounds)
                            canvas.drawText(lineText, 5.0f, yPos, paint)
                            // Each wrapped line moves the baseline down by its measured height
                            // plus 2 pixels.
                            yPos += bounds.height() + 2.0f
                            startIndex = endIndex
                        }
                    }
                }

                carCanvas.setDrawPosition(400.0f, 50.0f)
                // Both ids come from the log text's hash, so identical text gives the same image
                // id.
                carCanvas.setId(logText.hashCode(), logText.hashCode())
                val imageInfo = carCanvas.makeInfo
                if (imageInfo != null) {
                    // Places the renderer's canvas 32 plus half the image height down; for
                    // example, an image 250 high gives 32 + 125 = 157.
                    mapControlManager.renderer?.carCanvas?.setDrawPosition(400.0f, 32 + imageInfo.height / 2.0f)
                    mapControlManager.renderer?.carCanvas?.updateImage(imageInfo, carCanvas.imageId)
                }
            } else {
                Handler(Looper.getMainLooper()).post { this.onMainThreadTick(null, mapControlManager) }
            }
        }
    }

    fun onMainThreadTick(renderParams: ControlCallback?, mapControlManager: KNMapControlManager) {
    }

    /**
     * Each frame offsets the starting center by one step (maxProgress / totalFrames) scaled by a
     * sine-based factor. It copies scale, yaw and pitch from the manager and pushes the state
     * through moveToCamera.
     */
    suspend fun runFlingAnimation(
        maxProgress: FloatPoint,
        totalFrames: Float,
        depth: Long,
        mapRenderer: MapRenderer,
        animationParamsContainer: CameraScrollListener?,
        manager: KNMapControlManager,
        pushCameraToCar: Boolean
    ) {
        // Stops when the listener's active flag is false, when the renderer's stop flag is set, or
        // when its render job is cancelled. A null listener or a null flag never stops the run.
        fun stopFlag(): Boolean {
            if (animationParamsContainer?.activeFlag?.get() == false || mapRenderer.stopFlag.get()) {
                return true
            }
            return mapRenderer.renderJob?.isCancelled == true
        }

        val cameraState = CameraState()

        val stepX = maxProgress.x / totalFrames
        val stepY = maxProgress.y / totalFrames
        // Frame interval in milliseconds. With depth 1000 and totalFrames 10 it is (990 / 10) /
        // 1.5 = 66, and toLong then truncates it.
        val adjustedDepth = ((depth - totalFrames) / totalFrames) / 1.5f
        val ceilFrameCount = adjustedDepth.toLong()
        val initialCenter = mapRenderer.cameraState.center
        val animationStartTime = System.currentTimeMillis()
        // The focus stays fixed at ten steps of offset for every frame.
        val initialFocus = FloatPoint(10.0f * stepX, stepY * 10.0f)
        var animationStepIndex = 0
        val stepCount = totalFrames.toInt()

        // With zero or fewer frames, or a stop already requested, no frame is drawn and control
        // goes straight to the fling-end handling.
        if (animationStepIndex < stepCount && !stopFlag()) {
            val delayTime = if (animationStartTime > ceilFrameCount) 0L else ceilFrameCount - animationStartTime
            delay(delayTime)
            while (true) {
                val frameStartTime = System.currentTimeMillis()
                // Remaining share of the offset shrinks with the step angle, but never below 10%
                val lerpFactorCalculated = (1.0f - sin(Math.toRadians(animationStepIndex.toDouble())).toFloat()).coerceAtLeast(0.1f)
                // The factor is 1 at step 0 and 0.5 at step 30. It is clamped to 0.1 at step 90
                // and rises again past it as the sine falls, for example back to 0.5 at step 150.
                cameraState.center.x = initialCenter.x - stepX * lerpFactorCalculated
                cameraState.center.y = initialCenter.y - lerpFactorCalculated * stepY
                cameraState.scale = manager.mapCameraScale.toFloat()
                cameraState.yaw = manager.mapCameraYaw.toFloat()
                cameraState.pitch = manager.mapCameraPitch.toFloat()
                cameraState.focus = initialFocus

                // The frame index is published before the stop checks, so a stopped run still
                // leaves the last attempted index set.
                mapRenderer.frameIndex.set(animationStepIndex)

                if (mapRenderer.stopFlag.get()) {
                    break
                }
                if (mapRenderer.renderJob?.isCancelled == true) {
                    break
                }

                manager.onUpdateRenderer(120)
                manager.moveToCamera(cameraState, false, null, null, 0L, false, null, true, null, true, null, null, null, pushCameraToCar, 0)

                val frameDuration = System.currentTimeMillis() - frameStartTime
                manager.onDelayedRenderUpdate(240L)
                animationStepIndex++
                if (animationStepIndex >= stepCount) {
                    break
                }
                if (stopFlag()) {
                    break
                }
                // The time spent moving the camera is subtracted from the interval to keep a
                // steady pace. A frame slower than the interval waits zero.
                val delayTimeInner = if (frameDuration > ceilFrameCount) 0L else ceilFrameCount - frameDuration
                delay(delayTimeInner)
            }
        }

        // Finalizes only while the manager is in fling-move and the last touch state is idle. The
        // current coordinate becomes the fling destination and is projected to screen space by the
        // active renderer, staying at the default point if there is none. It is reported through
        // onPanningEnded, and then the destination, touch type and renderer move state are reset.
        if (manager.nowTouchType == TouchType.TOUCH_FLING_MOVE && manager.upToTouchType == TouchType.TOUCH_IDLE) {
            manager.nowTouchType = TouchType.TOUCH_FLING_END
            manager.flingEventDestCoordinate = manager.coordinate

            val knPoint2 = FloatPoint()
            val activeRenderer = manager.activeRenderer()
            if (activeRenderer != null) {
                MapRenderer.worldToScreenPoint(activeRenderer, manager.flingEventDestCoordinate.x, manager.flingEventDestCoordinate.y, knPoint2)
            }

            val panningEndedTouchView = manager.mapViewEventListener
            panningEndedTouchView?.onPanningEnded(
                manager.knMapView as? KNMapView,
                knPoint2.toIntPoint(),
                manager.coordinate
            )

            manager.flingEventDestCoordinate = FloatPoint()
            manager.nowTouchType = TouchType.TOUCH_IDLE
            manager.renderer?.resetMoveState()
        }

        // The pending flag is cleared only while the listener is still active, so an inactive
        // listener keeps its pending state.
        if (animationParamsContainer != null && animationParamsContainer.activeFlag?.get() == true && animationParamsContainer.pendingFlag.get()) {
            animationParamsContainer.pendingFlag.set(false)
        }
    }
}
