/*
 * Animates a map control manager's camera towards a camera update: from the manager's camera at
 * start() it steps position, zoom, tilt and bearing (the shorter way round) every 16 ms on the main
 * thread, moving the manager's camera each frame, then reports the finished move to the manager
 * and calls the animation's end callback. Fields the update leaves unset keep the start value.
 */
package com.brisavik.knsdk.label

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.map.knmaprenderer.MoveAnimationPoint
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmaprenderer.renderer.idl.KNMapControlManager
import com.brisavik.knsdk.map.knmapview.idl.OnKNMoveCameraListener

/**
 * Runs at most one FrameStep at a time (animationCallback). animate() only stores the target and
 * start() begins it, so callers need both, in that order.
 */
class CameraAnimator(private val manager: KNMapControlManager) {

    interface AnimationCallback {
        fun onAnimationEnd()
    }

    /**
     * Bound to the main looper, so every frame, the manager calls and the end callback run on the
     * main thread whatever thread calls start().
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read by start(). While it is null (before animate() or after release()), start() does
     * nothing.
     */
    private var update: KNMapCameraUpdate? = null
    private var duration = 0L
    private var withUserLocation = false

    /** The update the running animation ends on; a newer animate() replaces it. */
    var pendingUpdate: KNMapCameraUpdate? = null
    /**
     * The frame step now posted. start() sets it, and the last frame or stop() clears it.
     */
    var animationCallback: FrameStep? = null
    var updateListener: MoveAnimationPoint? = null
    var endListener: AnimationCallback? = null
    var isRunning = false
    var cameraInertiaListener: OnKNMoveCameraListener? = null
    var cameraAnimationMoveListener: OnKNMoveCameraListener? = null
    var isInertiaAnimating = false

    fun animate(
        update: KNMapCameraUpdate,
        finalUpdate: KNMapCameraUpdate?,
        withUserLocation: Boolean,
        duration: Long,
        movePoint: MoveAnimationPoint?,
        callback: AnimationCallback?
    ): CameraAnimator {
        // Cancels any older animation's frames before the new target is stored; the new one does
        // not move until start().
        stop()
        this.update = update
        this.duration = duration
        this.withUserLocation = withUserLocation
        // With no finalUpdate, the update itself is the one the animation ends on.
        pendingUpdate = finalUpdate ?: update
        updateListener = movePoint
        endListener = callback
        return this
    }

    fun start() {
        val update = update ?: return
        // Taken when start() runs, not at animate(), so any camera move between the two calls
        // becomes the starting point.
        val from = CameraState().apply {
            position = FloatPoint(manager.coordinate.x, manager.coordinate.y)
            zoom = manager.getZoom()
            tilt = manager.getTilt()
            rotation = manager.bearing
        }
        val camera = update.camera
        val to = CameraState().apply {
            // An axis at 0 or below keeps the current value: target (0, 500) from (300, 400)
            // animates to (300, 500).
            position = FloatPoint(
                if (camera.target.x > 0f) camera.target.x else from.position.x,
                if (camera.target.y > 0f) camera.target.y else from.position.y
            )
            zoom = if (camera.zoom > 0f) camera.zoom else from.zoom
            // Zoom 0 keeps the current zoom, but tilt 0 is a real target; only a negative tilt
            // keeps the current one.
            tilt = if (camera.tilt >= 0f) camera.tilt else from.tilt
            // A bearing of exactly -999 keeps the current rotation.
            rotation = if (camera.bearing == -999f) from.rotation else camera.bearing
        }
        val step = FrameStep(from, to, update)
        animationCallback = step
        isRunning = true
        handler.post(step)
    }

    /** Ends the running animation where it is, without its end callback. */
    fun stop() {
        // cancel() flags the step and removes its queued posts, so a frame already running returns
        // at its check.
        animationCallback?.cancel()
        animationCallback = null
        isRunning = false
    }

    /**
     * Also clears isInertiaAnimating, which stop() alone leaves as it is.
     */
    fun stopAnimation() {
        stop()
        isInertiaAnimating = false
    }

    fun release() {
        stop()
        // Removes every message on this handler, then drops the target and listeners; start() does
        // nothing until animate() is called again.
        handler.removeCallbacksAndMessages(null)
        update = null
        pendingUpdate = null
        endListener = null
        updateListener = null
    }

    inner class FrameStep(
        private val from: CameraState,
        private val to: CameraState,
        private val update: KNMapCameraUpdate
    ) : Runnable {
        /**
         * Progress counts from when start() built this step, not from animate().
         */
        private val startTime = SystemClock.uptimeMillis()
        private var cancelled = false

        fun cancel() {
            cancelled = true
            handler.removeCallbacks(this)
        }

        override fun run() {
            if (cancelled) return
            // Fraction of the duration elapsed, clamped to 0..1: with duration 300, 120 ms in
            // gives t = 0.4. A duration of 0 or less lands on the target in one frame.
            val t = if (duration <= 0L) 1f else ((SystemClock.uptimeMillis() - startTime).toFloat() / duration).coerceIn(0f, 1f)
            val state = frameAt(t)
            manager.moveToCamera(
                state, false, null, null, 0L, withUserLocation,
                directMove = true, anchor = FloatPoint(-1f, -1f), fittingUpdate = null
            )
            updateListener?.onMove(state.position, 0)
            // Posts again about every 16 ms until t reaches 1.
            if (t < 1f) {
                handler.postDelayed(this, 16L)
                return
            }
            // Running state is cleared before the callbacks, so an end listener that starts a new
            // animation finds no step running.
            isRunning = false
            animationCallback = null
            manager.onMoveUpdate(update, state, 0)
            manager.onMoveUpdate(update, null, 1)
            endListener?.onAnimationEnd()
        }

        /**
         * Plain linear steps with no easing.
         */
        private fun frameAt(t: Float): CameraState = CameraState().apply {
            position = FloatPoint(
                from.position.x + (to.position.x - from.position.x) * t,
                from.position.y + (to.position.y - from.position.y) * t
            )
            zoom = from.zoom + (to.zoom - from.zoom) * t
            tilt = from.tilt + (to.tilt - from.tilt) * t
            // Wraps the difference into -180..180: from 350 to 10 gives -340, then +20, so the
            // turn runs through north. At t = 1 the rotation is 370, not 10.
            var turn = (to.rotation - from.rotation) % 360f
            if (turn > 180f) turn -= 360f
            if (turn < -180f) turn += 360f
            rotation = from.rotation + turn * t
        }
    }

    companion object {
        /**
         * Hands the animator and the first six arguments to the instance animate(). The animation
         * does not move until start() is called.
         */
        fun animate(
            animator: CameraAnimator,
            update: KNMapCameraUpdate,
            finalUpdate: KNMapCameraUpdate?,
            withUserLocation: Boolean,
            duration: Long,
            movePoint: MoveAnimationPoint?,
            callback: AnimationCallback?,
            useNorthHeadingMode: Boolean,
            canJump: Boolean,
            flags: Int
        ): CameraAnimator = animator.animate(update, finalUpdate, withUserLocation, duration, movePoint, callback)
    }
}
