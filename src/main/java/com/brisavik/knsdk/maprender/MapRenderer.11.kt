/*
 * Ties GL rendering to map state by holding the projection, view and inverse matrices that convert
 * between screen pixels, normalized device coordinates and map-plane coordinates. It also holds
 * many texture and buffer caches, worker threads for label solving and route arrows, and listener
 * slots. release tears all of these down in a fixed order under the object's monitor and reports
 * the outcome through a callback. getTexture and putTexture send lookups to one of two
 * integer-keyed caches, chosen by the animation flag. The picking methods read inverseMvp and
 * inverseMatrix, so those must be filled before their results mean anything.
 */
package com.brisavik.knsdk.maprender

import android.content.Context
import android.graphics.Paint
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.event.MapEventListener
import com.brisavik.knsdk.label.LabelPlacer
import com.brisavik.knsdk.label.PoiOverlapSolver
import com.brisavik.knsdk.label.RouteArrowLayer
import com.brisavik.knsdk.monitor.ThermalMonitor
import com.brisavik.knsdk.cache.Texture
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.gl.BufferCache
import com.brisavik.knsdk.render.ActiveRenderCounter
import com.brisavik.knsdk.style.MapStyle
import com.brisavik.knsdk.text.MapText
import com.brisavik.knsdk.map.knmaprenderer.MoveAnimationPoint
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMiniMapImageLoadListener
import com.brisavik.knsdk.map.knmapview.idl.OnKNMoveCameraListener
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking

abstract class MapRenderer : MapViewBase, GLSurfaceView.Renderer, MapEventListener, KNMapViewApi, MapOverlayApi {
    var moveCameraListener: OnKNMoveCameraListener? = null
    var moveCameraEndListener: OnKNMoveCameraListener? = null
    var moveAnimationPoint: MoveAnimationPoint? = null
    var miniMapImageLoadListener: KNMiniMapImageLoadListener? = null

    var carCanvas: KNCarCanvas? = null
    var paint: Paint? = null
    var animationStopListener: AnimationStopListener? = null

    var drawMode: Int = 0
    var scaleFactor: Float = 0f
    var isFlat: Boolean = false
    var layerEntries: ArrayList<Any?>? = null
    /**
     * A value of zero in either dimension makes pixelToMapPoint and ndcToScreen fall back to
     * displaySize for that dimension.
     */
    var viewWidth = 0f
    var viewHeight = 0f
    var cameraMoveListener2: OnKNMoveCameraListener? = null
    val viewId: Int

    var cameraState2: MapController? = null
    var mapStyle: MapStyle? = null
    var programB: MapStyle? = null
    var primaryCamera: PoiOverlapSolver? = null
    var secondaryCamera: PoiOverlapSolver? = null
    val listeners: ArrayList<MapText>
    var stringCacheA: TextureCache<String>? = null
    var stringCacheB: TextureCache<String>? = null
    var circleIds2: TextureCache<Int>? = null
    var endHandle: TextureCache<Int>? = null
    var handleCache: TextureCache<Int>? = null

    @JvmField
    var projectionMatrix: FloatArray

    @JvmField
    var viewMatrix: FloatArray

    @JvmField
    var inverseMatrix: FloatArray

    @JvmField
    val modelMatrix2: FloatArray

    /**
     * unprojectPoint and pixelToMapPoint multiply both depth points by this matrix; an array with
     * fewer than two elements makes them return without touching the result.
     */
    var inverseMvp: FloatArray
    val carCanvasMap: LinkedHashMap<Int, KNCarCanvas>

    val routeController: RouteArrowLayer
    val cornerPoints: Array<FloatPoint>
    val busy: AtomicBoolean
    val glIndices: IntArray
    var trafficLayer: BufferCache? = null
    var overlayBuffer: BufferCache? = null
    var labelTexture: BufferCache? = null
    var carLayer: BufferCache? = null
    var carShadowTexture: BufferCache? = null
    var shapeBuffer: BufferCache? = null
    var iconBuffer: BufferCache? = null
    var arrowLayer: BufferCache? = null
    var groundTexture: BufferCache? = null
    var arrowTexture: BufferCache? = null
    var dotTexture: BufferCache? = null
    var labelLayer: BufferCache? = null
    var fogShader: BufferCache? = null
    var camera: BufferCache? = null

    @JvmField
    var hudLayer: BufferCache? = null
    /**
     * worldToScreenPoint uses this array as its four-element scratch vector, so its contents are
     * overwritten by every call.
     */
    val backgroundColor: FloatArray
    var context: Context? = null
    val labelPlacer: LabelPlacer
    val cameraLock: LabelPlacer

    /**
     * Averages frame times over windows of roughly one second of wall-clock time.
     */
    class FrameRateCounter {
        var totalTime = 0L
        var frameCount = 0
        var windowStart = 0L
        var averageTime = 0L

        init {
            System.nanoTime()
            System.nanoTime()
        }

        var targetFps = 40f
        val interval = 1000f

        /**
         * Example: frames of 10, 20 and 30 inside one window give averages of 10, 15 and 20. Once
         * more than 1000 ms have passed since windowStart, the counters reset before the new frame
         * is added, so the average restarts from that frame alone.
         */
        fun addFrame(time: Long) {
            if (frameCount == 0) windowStart = System.currentTimeMillis()

            if (System.currentTimeMillis() - windowStart > 1000) {
                windowStart = System.currentTimeMillis()
                frameCount = 0
                totalTime = 0L
            }

            frameCount++
            totalTime += time
            // Long division truncates, so a total of 25 over 2 frames gives 12.
            averageTime = totalTime / frameCount
        }

        fun adjustedFps(): Float {
            // A non-positive target yields 0; the default target of 40 yields 32.6.
            return if (targetFps <= 0f) 0f else 0.815f * targetFps
        }
    }

    /**
     * Runs while holding this object's monitor. Any Exception or Error thrown by a step skips all
     * later steps and invokes the callback with false. The callback gets true only after every
     * step has run.
     */
    @Synchronized
    fun release(callback: ((Boolean) -> Unit)?) {
        try {
            animationStopListener = null
            carCanvas = null
            paint = null
            clearTileRendererNext()

            // runBlocking holds the calling thread until the route-removal action finishes, so
            // routes are removed before the readiness flags below are cleared.
            runBlocking {
                RemoveRoutesAction<MapRenderer>().run {
                    execute(this@MapRenderer, null, null)
                }
            }

            surfaceReadyFlag().set(false)
            routeController.activeFlag().set(false)
            cameraState2?.detach(viewId)
            initializedFlag().set(false)
            layerReadyFlags().fill(AtomicBoolean(false))
            layerDirtyFlags().fill(AtomicBoolean(false))

            // Each solver is shut down in its own try, so a failure on the primary does not stop
            // the secondary from shutting down. Failures here also never reach the outer catch, so
            // they cannot turn the callback result into false.
            try {
                primaryCamera?.let { solver ->
                    solver.handler.removeMessages(0)
                    solver.handler.removeMessages(1)
                    solver.handler.removeMessages(2)
                    // Pending messages with what codes 0, 1 and 2 are removed first. quitSafely
                    // then stops the looper once messages that are already due have been handled.
                    solver.workerThread.quitSafely()
                }
            } catch (e: Exception) {
            } catch (e: Error) { }

            try {
                secondaryCamera?.let { solver ->
                    solver.handler.removeMessages(0)
                    solver.handler.removeMessages(1)
                    solver.handler.removeMessages(2)
                    solver.workerThread.quitSafely()
                }
            } catch (e: Exception) {
            } catch (e: Error) { }

            primaryCamera = null
            secondaryCamera = null

            // stringCacheA and endHandle go through releaseAndRecycle, while the other caches only
            // get releaseAll(false) before their fields are nulled.
            stringCacheA?.let { TextureCache.releaseAndRecycle(it) }
            stringCacheB?.releaseAll(false)
            circleIds2?.releaseAll(false)
            endHandle?.let { TextureCache.releaseAndRecycle(it) }
            endHandle = null
            circleIds2 = null
            stringCacheA = null
            stringCacheB = null
            glIndices.fill(-1)
            collisionStore()?.bounds()?.clear()
            collisionStore()?.reset()
            releaseTextures()
            textureMap()?.clear()
            releaseCarObjects()
            carCanvasMap.clear()
            hudLayer?.let { BufferCache.destroy(it) }
            handleCache?.releaseAll(false)
            hudLayer = null
            handleCache = null
            labelTexture?.release(true)
            overlayBuffer?.release(true)
            trafficLayer?.release(true)
            carLayer?.release(true)
            carShadowTexture?.release(true)
            shapeBuffer?.release(true)
            iconBuffer?.release(true)
            arrowLayer?.release(true)
            groundTexture?.release(true)
            arrowTexture?.release(true)
            dotTexture?.release(true)
            fogShader?.release(true)
            camera?.release(true)
            labelLayer?.release(true)
            camera?.release(true)
            dotTexture = null
            arrowTexture = null
            trafficLayer = null
            labelTexture = null
            overlayBuffer = null
            carLayer = null
            carShadowTexture = null
            camera = null
            shapeBuffer = null
            iconBuffer = null
            fogShader = null
            labelLayer = null
            arrowLayer = null
            groundTexture = null
            ThermalMonitor.reset()

            // The update job is cancelled and both handlers' queued messages and queues are
            // cleared before their threads quit, so queued route or arrow work does not start
            // afterwards.
            routeController.updateJob()?.cancel()
            routeController.routeHandler()?.removeMessages(0)
            routeController.routeHandler()?.removeMessages(1)
            routeController.clearRouteQueue()
            routeController.arrowHandler()?.removeMessages(0)
            routeController.arrowHandler()?.removeMessages(1)
            routeController.clearArrowQueue()
            routeController.routeThread()?.quitSafely()
            routeController.arrowThread()?.quitSafely()

            renderQueue().clear()
            eventQueue().clear()
            moveAnimationPoint = null
            moveCameraListener = null
            cameraMoveListener2 = null
            moveCameraEndListener = null
            miniMapImageLoadListener = null
            setCameraAnimationObserver(null)
            releaseShaders()
            releasePrograms()
            releaseBuffers()
            releaseFramebuffers()

            // The shared mesh cache entry keyed by viewId is removed only when the controller is a
            // MeshCacheStore.
            cameraState2?.let { controller ->
                if (controller is MeshCacheStore) {
                    MeshCacheStore.memoryCache?.remove(viewId)
                }
            }

            cameraState2 = null
            mapStyle = null
            programB = null
            context = null
            routeController.shutdown()
            // Both clears run while holding each object's own monitor, so code that synchronizes
            // on the same objects waits until the clear has finished.
            synchronized(labelPlacer) {
                labelPlacer.clear()
            }
            synchronized(cameraLock) {
                cameraLock.clear()
            }
            eventHandler()?.removeMessages(1)
            eventHandler()?.removeMessages(3)
            pendingMessages().clear()
            setRouteLoadListener(null)
            eventThread()?.quit()
            clearObservers()
            routeController.reset()
            layerEntries = null

            // When the shared counter is above 10000 it is lowered by 1000, so 10500 becomes 9500;
            // values up to 10000 are left unchanged.
            if (ActiveRenderCounter.count.get() > 10000) {
                ActiveRenderCounter.count.set(ActiveRenderCounter.count.get() - 1000)
            }

            callback?.invoke(true)
        } catch (e: Exception) {
            callback?.invoke(false)
        } catch (e: Error) {
            callback?.invoke(false)
        }
    }

    /**
     * Animating lookups read circleIds2 and the others read endHandle. After release both fields
     * are null, so this returns null.
     */
    fun getTexture(textureId: Int, isAnimating: Boolean): Texture? {
        return if (isAnimating) {
            circleIds2?.get(textureId)
        } else {
            endHandle?.get(textureId)
        }
    }

    /**
     * When the chosen cache is null, as it is after release, the texture is dropped without an
     * error.
     */
    fun putTexture(textureId: Int, texture: Texture, isAnimating: Boolean) {
        if (isAnimating) {
            circleIds2?.put(textureId, texture)
        } else {
            endHandle?.put(textureId, texture)
        }
    }

    /**
     * Unprojects a screen point onto the map plane using the inverse MVP matrix.
     */
    fun unprojectPoint(screenX: Float, screenY: Float, result: FloatPoint, allowNegative: Boolean = false) {
        // The result is left unchanged when inverseMvp has fewer than two elements.
        if (inverseMvp.size >= 2) {
            val near = FloatArray(4)
            val far = FloatArray(4)

            // result first serves as scratch for the normalized coordinates and is overwritten
            // with map coordinates at the end.
            screenToNdc(screenX, screenY, result)

            // The near and far points share the screen position and are 2 apart in depth, the full
            // length of the -1..1 clip range.
            near[0] = result.x
            near[1] = result.y
            near[2] = -depthOffset
            near[3] = 1.0f

            far[0] = result.x
            far[1] = result.y
            far[2] = 2.0f - depthOffset
            far[3] = 1.0f

            if (inverseMvp[0] == 0.0f) {
                inverseMvp[9]
            }
            Matrix.multiplyMV(near, 0, inverseMvp, 0, near, 0)
            if (inverseMvp[0] == 0.0f) {
                inverseMvp[9]
            }
            Matrix.multiplyMV(far, 0, inverseMvp, 0, far, 0)

            // Dividing by w turns the homogeneous results into ordinary coordinates before
            // interpolation.
            for (i in 0..2) {
                near[i] /= near[3]
                far[i] /= far[3]
            }

            // zRatio is the fraction along the near-to-far segment where depth reaches zero, and
            // depthOffset scales it. Example: near z = -1 and far z = 3 give zRatio 0.25; with
            // depthOffset 1, t = 0.25, and the interpolated z is -1 + 4 × 0.25 = 0.
            val zRatio = near[2] / (near[2] - far[2])
            val t = zRatio * depthOffset

            result.x = near[0] + (far[0] - near[0]) * t
            result.y = near[1] + (far[1] - near[1]) * t

            // Unless negatives are allowed, each axis is clamped at zero independently.
            if (!allowNegative) {
                if (result.x < 0.0f) {
                    result.x = 0.0f
                }
                if (result.y < 0.0f) {
                    result.y = 0.0f
                }
            }
        }
    }

    /**
     * Follows the same ray-plane steps as unprojectPoint but builds the normalized coordinates
     * from integer pixels, and it always clamps negative results to zero.
     */
    fun pixelToMapPoint(pixelX: Int, pixelY: Int, result: FloatPoint) {
        if (inverseMvp.size >= 2) {
            val near = FloatArray(4)
            val far = FloatArray(4)

            // The fallback height is the display height multiplied by aspectRatio, not the raw
            // display height.
            val width = if (viewWidth == 0f) displaySize.width else viewWidth
            val height = if (viewHeight == 0f) displaySize.height * aspectRatio else viewHeight

            // Example: with width 1080, pixelX 540 maps to 0. With height 1920, pixelY 0 maps to
            // 1, so the top row becomes the top of clip space.
            result.x = pixelX * 2.0f / width - 1.0f
            result.y = 1.0f - pixelY * 2.0f / height

            near[0] = result.x
            near[1] = result.y
            near[2] = -depthOffset
            near[3] = 1.0f

            far[0] = result.x
            far[1] = result.y
            far[2] = 2.0f - depthOffset
            far[3] = 1.0f

            if (inverseMvp[0] == 0.0f) {
                inverseMvp[9]
            }
            Matrix.multiplyMV(near, 0, inverseMvp, 0, near, 0)
            if (inverseMvp[0] == 0.0f) {
                inverseMvp[9]
            }
            Matrix.multiplyMV(far, 0, inverseMvp, 0, far, 0)

            for (i in 0..2) {
                near[i] /= near[3]
                far[i] /= far[3]
            }

            val zRatio = near[2] / (near[2] - far[2])
            val t = zRatio * depthOffset

            result.x = near[0] + (far[0] - near[0]) * t
            result.y = near[1] + (far[1] - near[1]) * t

            if (result.x < 0.0f) {
                result.x = 0.0f
            }
            if (result.y < 0.0f) {
                result.y = 0.0f
            }
        }
    }

    /**
     * Converts normalized device coordinates to screen pixels.
     */
    fun ndcToScreen(ndcX: Float, ndcY: Float, screenPoint: FloatPoint) {
        // This is the reverse of the pixel mapping in pixelToMapPoint. Example: with width 1080,
        // ndcX -1, 0 and 1 give 0, 540 and 1080. Y is flipped, so ndcY 1 lands on row 0.
        val width = if (viewWidth == 0f) displaySize.width else viewWidth
        val height = if (viewHeight == 0f) aspectRatio * displaySize.height else viewHeight
        screenPoint.x = (ndcX + 1.0f) * width / 2.0f
        screenPoint.y = (1.0f - ndcY) * height / 2.0f
    }

    /**
     * Projects a point on the map's z = 0 plane through inverseMatrix, divides by w, then hands
     * the result to ndcToScreen. It returns without writing result when any array it uses has
     * fewer than two elements.
     */
    fun worldToScreenPoint(worldX: Float, worldY: Float, result: FloatPoint) {
        val inverse = inverseMatrix

        if (inverse.size <= 1 || backgroundColor.size <= 1 || modelMatrix2.size <= 1) {
            return
        }

        // point is the same array as backgroundColor, so the multiply and the divide below both
        // operate in place on that field.
        val point = backgroundColor
        point[0] = worldX
        point[1] = worldY
        point[2] = 0.0f
        point[3] = 1.0f

        Matrix.multiplyMV(point, 0, inverse, 0, point, 0)

        for (i in 0..2) {
            backgroundColor[i] /= backgroundColor[3]
        }

        ndcToScreen(backgroundColor[0], backgroundColor[1], result)
    }
}
