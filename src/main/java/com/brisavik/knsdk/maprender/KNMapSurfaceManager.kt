/*
 * Draws a map renderer without a map view, for the car-app surface: its own GL thread runs the
 * events queued on it (camera moves) and draws a frame of the renderer when asked, continuously or
 * on demand by render mode. The surface is ready (stateFlag 0) once initialize has run; pause
 * requests hold the thread between frames, and an idle thread reports itself paused.
 */
package com.brisavik.knsdk.maprender

import android.content.Context
import android.opengl.GLSurfaceView
import androidx.car.app.SurfaceCallback
import com.brisavik.knsdk.actor.DipConverter

class KNMapSurfaceManager(context: Context) {

    class SurfaceState {
        @Volatile
        var stateFlag: Int = 1
    }

    inner class GLThread : Thread("KNMapSurface GLThread") {
        val eventQueue = ArrayList<Runnable>()
        @Volatile var pauseRequested = false
        @Volatile var paused = false
        @Volatile var exited = false
        @Volatile var exitRequested = false
        private var drawRequested = false

        fun requestDraw() {
            synchronized(glThreadManager) {
                drawRequested = true
                (glThreadManager as Object).notifyAll()
            }
        }

        override fun run() {
            try {
                while (true) {
                    val events = ArrayList<Runnable>()
                    var draw: Boolean
                    synchronized(glThreadManager) {
                        while (!exitRequested && eventQueue.isEmpty() &&
                            (pauseRequested || !(drawRequested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY))) {
                            // Idle (or held by a pause request) counts as paused for a caller waiting on threadLock.
                            paused = true
                            synchronized(threadLock) { (threadLock as Object).notifyAll() }
                            (glThreadManager as Object).wait(if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) 16L else 0L)
                        }
                        if (exitRequested) return
                        paused = false
                        events.addAll(eventQueue)
                        eventQueue.clear()
                        draw = !pauseRequested && (drawRequested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                        drawRequested = false
                    }
                    events.forEach { it.run() }
                    if (draw) renderer?.onDrawFrame(null)
                }
            } finally {
                exited = true
                synchronized(threadLock) { (threadLock as Object).notifyAll() }
            }
        }
    }

    val dipConverter = DipConverter(context, false)
    var surfaceState: SurfaceState? = null
    var renderer: MapRenderer? = null
    var surfaceCallback: SurfaceCallback? = null
    var glThread: GLThread? = null
    val renderThread: GLThread? get() = glThread

    @Volatile
    private var renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY

    fun initialize(context: Context, isCarApp: Boolean) {
        if (glThread == null) glThread = GLThread().apply { isDaemon = true; start() }
        surfaceState = SurfaceState().apply { synchronized(surfaceLock) { stateFlag = 0 } }
    }

    fun currentRenderer(): MapRenderer? = renderer

    fun renderFrame() {
        glThread?.requestDraw()
    }

    fun setRenderMode(mode: Int) {
        renderMode = mode
        renderFrame()
    }

    fun getOrCreateRenderer(mode: Int): MapRenderer? {
        setRenderMode(mode)
        return renderer
    }

    fun updateRenderer() {
        renderFrame()
    }

    companion object {
        val surfaceLock = Any()
        val glThreadManager = Any()
        val threadLock = Any()
    }
}
