/*
 * Chooses which POI text labels and parking POI labels are drawn so that they do not collide on
 * screen, and does the work on its own HandlerThread. Callers post a TextLayerRequest through
 * scheduleOverlapUpdate or a ParkingLayerRequest through requestOverlapUpdate. The handler lays
 * out each label's text and icon rectangles in layoutText. Labels of non-overlap layers are kept,
 * and labels of overlap layers pass through resolveOverlaps, a greedy first-fit pass in sorted
 * order. The chosen labels are written back into the request's result arrays and registered with
 * the LabelPlacer under its lock. View size, viewRect, overlapMbr, the scratch vector and the
 * delay counters are instance state shared by every pass, so passes rely on the single worker
 * thread running them one at a time.
 */
package com.brisavik.knsdk.label

import android.graphics.RectF
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.atlas.BitmapAtlas
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.util.FontType
import com.brisavik.knsdk.ParkingLayerEntry
import com.brisavik.knsdk.RouteLayer
import com.brisavik.knsdk.overlays.MapText
import com.brisavik.knsdk.styleinfo.BoundsInfo
import com.brisavik.knsdk.styleattr.ParkingStyle2
import com.brisavik.knsdk.styleattr.TextStyle2
import kotlin.math.min

/**
 * PoiOverlapSolver
 *
 * POI 텍스트·주차 POI 라벨의 겹침을 별도 스레드 Handler 에서 계산해
 * 겹치지 않는 라벨을 골라 요청 결과 배열과 LabelPlacer 에 반영한다.
 */
class PoiOverlapSolver(
    private val zoomLevel: Int,
    private val dipConverter: DipConverter,
    var offsetX: Int,
    var offsetY: Int,
    val styleLoader: MapController,
    threadName: String
) {

    /**
     * Uses a fixed default name for the worker HandlerThread and passes every other argument to
     * the primary constructor.
     */
    constructor(zoomLevel: Int, dipConverter: DipConverter, offsetX: Int, offsetY: Int,
                styleLoader: MapController) : this(zoomLevel, dipConverter,
        offsetX, offsetY, styleLoader, "KNMapOverlapTest")

    /**
     * Message codes on the worker handler: code 0 carries text-layer requests, MSG_UPDATE carries
     * parking requests, and MSG_CLEAR resets the text delay state when its payload is a
     * TextLayerRequest.
     */
    private val MSG_UPDATE = 1
    private val MSG_CLEAR = 2

    /**
     * Added to every label's map position to form its screenPos before placement.
     */
    private val mapOffset = FloatPoint(400_000f, 400_000f)
    /**
     * View size for the pass in progress, copied from the request and read by projectToScreen to
     * map clip coordinates to pixels.
     */
    private var viewWidth = 0f
    private var viewHeight = 0f
    /**
     * Screen rectangle from (0, 0) to the view size. A candidate label must reach into it deeper
     * than labelMargin to be considered at all.
     */
    private val viewRect = RectF()
    /**
     * Scratch flag that resolveOverlaps resets for every candidate and sets only when the
     * candidate sits well inside viewRect.
     */
    private var needsUpdate = false

    /**
     * 레이아웃 대상 범위(그리기 MBR 을 10% 확장)
     */
    private val overlapMbr = MBR(IntPoint(0, 0), IntPoint(0, 0))

    /**
     * Four-element buffer shared by every projectToScreen call. Two projections running at once on
     * different threads would overwrite each other's values.
     */
    private val clipVector = FloatArray(4)
    /**
     * Worker thread whose looper runs all overlap passes in the order their messages come due.
     */
    internal val workerThread = HandlerThread(threadName)
    /**
     * Projection matrix of the last completed text pass, stored at the end of processSolverMsg.
     */
    private var lastPvmMatrix = FloatArray(0)
    /**
     * Step count that multiplies the 200 ms delay used when layers change at an unchanged zoom
     * level. It grows by one per such request and returns to 1 when an identical request arrives,
     * so three changed requests in a row wait 200, 400 and 600 ms.
     */
    private var pendingFadeSteps = 1
    /**
     * Margin in pixels: 80 dp when dipConverter.useLabelMargin() is true, otherwise 0. It is the
     * inset in rectRelation and the inflation in resolveOverlaps. With 0, any intersection counts
     * as deep overlap.
     */
    private val labelMargin = dipConverter.dpToPx(if (!dipConverter.useLabelMargin()) 0f else 80f)

    /**
     * Content hashes of the layer lists from the last processed text request.
     * scheduleOverlapUpdate compares new requests against them to tell a repeat from a change, and
     * MSG_CLEAR sets them to zero.
     */
    private var lastOverlapHash = 0
    private var lastNonOverlapHash = 0
    /**
     * Zoom level of the last scheduled text request, used to detect a level change.
     */
    private var lastLevel = 0
    /**
     * Set when a request arrives at a new zoom level and cleared when a text pass completes.
     */
    private var pendingRestart = false
    /**
     * Multiplier for the 400 and 850 ms delays. processSolverMsg raises it by one per pass, up to
     * 8. A changed request at the same level sets it to 0, and a level change sets it to 1.
     */
    private var delayMultiplier = 0
    /**
     * fastMode value of the last scheduled request. When it flips, a long pending delay can be
     * cancelled.
     */
    private var lastMoving = false
    internal val handler: Handler

    /**
     * The thread is started before its looper is read, because a HandlerThread has no looper until
     * it runs. Each message is dispatched by the type of its payload. Any Throwable from a pass is
     * swallowed, so a failing pass (such as a style cast that fails) drops that request without
     * stopping the thread.
     */
    init {
        workerThread.start()
        val looper = workerThread.looper
        handler = object : Handler(looper) {
            override fun handleMessage(msg: Message) {
                try {
                    val req = msg.obj as? TextLayerRequest
                    if (req != null) processSolverMsg(req, msg.what)
                    val parkReq = msg.obj as? ParkingLayerRequest
                    if (parkReq != null) processParkingMsg(parkReq)
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    /** 대기 중인 텍스트 겹침 메시지가 없으면 true */
    val isIdle: Boolean
        get() = !handler.hasMessages(0)

    /** The renderer posts its next text pass only while none is pending. */
    fun isReady(): Boolean = isIdle

    /** The map centre the renderer keeps the solver on (offsetX, offsetY). */
    fun centerX(): Int = offsetX

    fun setCenterX(x: Int) {
        offsetX = x
    }

    fun centerY(): Int = offsetY

    fun setCenterY(y: Int) {
        offsetY = y
    }

    /**
     * Drops the pending passes and the delay state (a POI ratio change), so the next request is
     * laid out as a first one.
     */
    fun reset() {
        clearMessages()
        lastOverlapHash = 0
        lastNonOverlapHash = 0
        delayMultiplier = 0
        pendingFadeSteps = 1
    }

    /**
     * Removes pending messages of all three codes, delayed ones included, so no queued pass runs
     * afterwards. A pass that is already running is not interrupted.
     */
    fun clearMessages() {
        handler.removeMessages(0)
        handler.removeMessages(MSG_UPDATE)
        handler.removeMessages(MSG_CLEAR)
    }

    /** 주차 POI 라벨 겹침 계산 요청 */
    fun requestOverlapUpdate(
        overlapLayers: ArrayList<ParkingLayerEntry>,
        noneOverlapLayers: ArrayList<ParkingLayerEntry>,
        pvmMatrix: FloatArray, screenWidth: Float, screenHeight: Float,
        useAltStyle: Boolean, mbr: MBR,
        noneoverlapMapTextArray: ArrayList<MapText>, overlapMapTextArray: ArrayList<MapText>,
        parkingPoiFadeAnimator: LabelPlacer, poiType: KNDisplayType,
        useAnimation: Boolean, scale: Float
    ) {
        // isIdle checks only code 0, so a parking request is posted only while no text request is
        // pending. Otherwise it is dropped rather than queued.
        if (isIdle) {
            // The layer lists are copied so the caller can keep changing them while the worker
            // reads. The result arrays and the LabelPlacer are passed as they are and are filled
            // in on the worker thread.
            val overlapCopy = ArrayList(overlapLayers)
            val nonOverlapCopy = ArrayList(noneOverlapLayers)
            val params = ParkingLayerRequest(overlapCopy, nonOverlapCopy, pvmMatrix, screenWidth, screenHeight,
                useAltStyle, mbr, noneoverlapMapTextArray, overlapMapTextArray,
                parkingPoiFadeAnimator, poiType, useAnimation, scale)
            handler.sendMessage(handler.obtainMessage(MSG_UPDATE, params))
        }
    }

    /**
     * POI 텍스트 라벨 겹침 계산 요청.
     * animate 가 true 면 입력 변화에 따라 200/400/850ms 기준의 지연 후 처리한다.
     */
    fun scheduleOverlapUpdate(
        overlapLayers: ArrayList<RouteLayer>,
        nonOverlapLayers: ArrayList<RouteLayer>,
        pvmMatrix: FloatArray, screenWidth: Float, screenHeight: Float,
        useAltStyle: Boolean, mbr: MBR,
        nonOverlapMapTextArray: ArrayList<MapText>, overlapMapTextArray: ArrayList<MapText>,
        poiFadeAnimator: LabelPlacer, poiType: KNDisplayType,
        useAnimation: Boolean, animate: Boolean, scale: Float,
        fastMode: Boolean, zoomLevel: Int
    ) {
        // Without animation, a request is posted at once, but only when no text request is pending
        // and at least one layer list has content. Otherwise it is dropped.
        if (!animate) {
            if (isIdle) {
                if (overlapLayers.isEmpty() && nonOverlapLayers.isEmpty()) return
                val overlapCopy = ArrayList(overlapLayers)
                val nonOverlapCopy = ArrayList(nonOverlapLayers)
                val params = TextLayerRequest(overlapCopy, nonOverlapCopy, pvmMatrix, screenWidth, screenHeight,
                    useAltStyle, mbr, nonOverlapMapTextArray, overlapMapTextArray,
                    poiFadeAnimator, poiType, useAnimation, scale)
                handler.sendMessage(handler.obtainMessage(0, params))
            }
        } else {
            // Cancels the pending request when one is waiting with a multiplier above 1 and the
            // moving state has flipped. The new request, timed for the new state, can then take
            // its place.
            if (!isIdle && lastMoving != fastMode && delayMultiplier > 1) {
                handler.removeMessages(0)
            }

            // From here on, a new request replaces any pending one. Nothing is posted when both
            // layer lists are empty.
            if (isIdle) {
                if (overlapLayers.isEmpty() && nonOverlapLayers.isEmpty()) return
                val overlapCopy = ArrayList(overlapLayers)
                val nonOverlapCopy = ArrayList(nonOverlapLayers)

                val baseDelay: Long
                // Same layers (by ArrayList content hash) at the same level count as a repeat. A
                // stationary repeat uses 400 ms with multiplier 1. A moving repeat uses 850 ms and
                // adds pendingFadeSteps to the multiplier only when more than one step is pending;
                // after two changes, for example, it adds 3. Otherwise the multiplier is left as
                // earlier passes set it. Both kinds of repeat reset pendingFadeSteps to 1.
                if (overlapLayers.hashCode() == lastOverlapHash &&
                    nonOverlapLayers.hashCode() == lastNonOverlapHash &&
                    zoomLevel == lastLevel) {
                    baseDelay = if (fastMode) 850L else 400L
                    val fadeSteps = pendingFadeSteps
                    if (fadeSteps > 1 && baseDelay > 400L) {
                        delayMultiplier += fadeSteps
                    } else if (baseDelay == 400L) {
                        delayMultiplier = 1
                    }
                    pendingFadeSteps = 1
                } else if (lastLevel == zoomLevel) {
                    delayMultiplier = 0
                    baseDelay = 200L
                } else {
                    pendingRestart = true
                    delayMultiplier = 1
                    baseDelay = 400L
                }

                // Removes any text request still pending, so only the newest one runs.
                handler.removeMessages(0)
                lastMoving = fastMode
                lastLevel = zoomLevel
                val params = TextLayerRequest(overlapCopy, nonOverlapCopy, pvmMatrix, screenWidth, screenHeight,
                    useAltStyle, mbr, nonOverlapMapTextArray, overlapMapTextArray,
                    poiFadeAnimator, poiType, useAnimation, scale)

                val msg = handler.obtainMessage(0, params)
                val delay: Long
                // Delay examples: a stationary repeat gives 400 × 1 = 400 ms, a moving repeat with
                // multiplier 2 gives 850 × 2 = 1700 ms, and the second changed request in a row
                // gives 200 × 2 = 400 ms.
                if (baseDelay == 200L) {
                    val fadeSteps = pendingFadeSteps
                    delay = baseDelay * fadeSteps
                    // pendingFadeSteps grows only here, on the changed-layers path, where the
                    // multiplier has just been set to 0.
                    if (delayMultiplier == 0) pendingFadeSteps = fadeSteps + 1
                } else {
                    delay = baseDelay * delayMultiplier
                }
                handler.sendMessageDelayed(msg, delay)
            }
        }
    }

    /** clip 좌표를 화면 좌표로 변환 */
    fun projectToScreen(pvmMatrix: FloatArray, px: Float, py: Float, out: FloatPoint) {
        // Transforms (px, py, 0, 1) by the matrix and divides by w. It then maps x from -1..1 to
        // 0..viewWidth and y from -1..1 to viewHeight..0, because screen y grows downward. A point
        // projecting to (0, 0) lands at the view centre, and one at (1, 1) lands at (viewWidth,
        // 0). viewWidth and viewHeight must already hold the current pass's size.
        val vec = clipVector
        vec[0] = px; vec[1] = py; vec[2] = 0f; vec[3] = 1f
        Matrix.multiplyMV(vec, 0, pvmMatrix, 0, vec, 0)
        for (i in 0..2) vec[i] /= vec[3]
        out.x = (vec[0] + 1f) * viewWidth / 2f
        out.y = (1f - vec[1]) * viewHeight / 2f
    }

    /** 두 사각형 중 하나라도 여백 안쪽까지 겹치면 1, 가장자리만 겹치면 0, 둘 다 밖이면 -1 */
    fun classifyOverlap(screenRect: RectF, iconRect: RectF, textRect: RectF): Int {
        // Example with a 20 px margin: an icon fully inside the screen rect scores 1, so the
        // result is 1. An icon that only reaches the outer 20 px band scores 0, and with the text
        // rect outside, the result is 0.
        val iconStatus = rectRelation(screenRect, iconRect)
        val textStatus = rectRelation(screenRect, textRect)
        return when {
            iconStatus >= 1 || textStatus >= 1 -> 1
            iconStatus > -1 || textStatus > -1 -> 0
            else -> -1
        }
    }

    /** 겹치지 않으면 -1, labelMargin 안쪽까지 겹치면 1, 그 외 겹침은 0 */
    fun rectRelation(outer: RectF, inner: RectF): Int {
        // The first test is strict intersection, so rectangles that only share an edge score -1.
        // The second test shrinks outer by labelMargin on every side. With an 80 px margin and
        // outer spanning 0..1080, an inner rect ending at x = 50 intersects but fails 0 + 80 < 50,
        // so it scores 0.
        if (outer.left < inner.right && outer.right > inner.left &&
            outer.top < inner.bottom && outer.bottom > inner.top) {
            val inset = labelMargin
            return if (outer.left + inset < inner.right && outer.right - inset > inner.left &&
                outer.top + inset < inner.bottom && outer.bottom - inset > inner.top) 1 else 0
        }
        return -1
    }

    /**
     * 화면 안에 들어오는 후보를 이미 채택된 라벨과 비교해 겹치지 않으면 채택한다.
     */
    fun resolveOverlaps(candidates: ArrayList<MapText>,
                        accepted: ArrayList<MapText>,
                        pvmMatrix: FloatArray) {
        // Reusable anchor points: sp for the candidate, sp2 for each accepted label.
        val sp = FloatPoint(0f, 0f)
        val sp2 = FloatPoint(0f, 0f)

        // Candidates are tried in list order, and each is checked only against labels accepted
        // before it, so earlier candidates win conflicts. Callers sort the list first to set that
        // priority.
        candidates@ for (poi in candidates) {
            val textRect = poi.textRect
            // bounds gets a fresh copy of the current textRect.
            poi.bounds.set(RectF(textRect.left, textRect.top, textRect.right, textRect.bottom))

            // Projects the anchor to pixels with the same offsetX and offsetY that layoutText used
            // for its MBR test. Both rectangles are stored relative to the anchor, so they are
            // shifted onto it.
            projectToScreen(pvmMatrix, poi.position.x + offsetX, poi.position.y + offsetY, sp)

            val iconRect = poi.iconRect
            val topRect = RectF(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom)
            topRect.offset(sp.x, sp.y)

            val tv = poi.textVerts
            // textVerts holds corners as left, bottom, right, bottom, right, top, left, top.
            // Indices 0, 5, 2 and 1 therefore rebuild the text rectangle as it was before
            // layoutText added the outline padding to textRect.
            val bottomRect = RectF(tv[0], tv[5], tv[2], tv[1])
            bottomRect.offset(sp.x, sp.y)

            needsUpdate = false

            // Only labels whose icon or text reaches deeper than labelMargin into the view go on.
            // Labels that merely graze the edge, or lie off screen, are skipped and never added to
            // accepted.
            if (classifyOverlap(viewRect, topRect, bottomRect) == 1) {
                needsUpdate = true
            }

            if (!needsUpdate) continue

            val poiA = RectF()
            val poiB = RectF()

            // Labels already visible and labels not yet visible are tested against accepted labels
            // in different ways. A visible label is harder to displace, so it stays shown through
            // small overlaps.
            if (poi.visible) {
                for (other in accepted) {
                    projectToScreen(pvmMatrix, other.position.x + offsetX, other.position.y + offsetY, sp2)
                    val oIconRect = other.iconRect
                    poiA.set(oIconRect.left, oIconRect.top, oIconRect.right, oIconRect.bottom)
                    poiA.offset(sp2.x, sp2.y)
                    val otv = other.textVerts
                    poiB.set(otv[0], otv[5], otv[2], otv[1])
                    poiB.offset(sp2.x, sp2.y)
                    // With inflated overlap, the candidate's icon rect is grown by labelMargin on
                    // each side, or its text rect when the icon has no width. Any accepted icon or
                    // text rect of positive width that intersects the grown rect rejects the
                    // candidate. When the icon check passes, the text rect is grown and checked
                    // the same way.
                    if (dipConverter.useInflatedOverlap) {
                        if (topRect.width() > 0f) {
                            val margin = labelMargin
                            val inflated = RectF(topRect.left - margin, topRect.top - margin, topRect.right + margin, topRect.bottom + margin)
                            val f1 = inflated.intersects(poiA.left, poiA.top, poiA.right, poiA.bottom) && poiA.width() > 0f
                            val f2 = inflated.intersects(poiB.left, poiB.top, poiB.right, poiB.bottom) && poiB.width() > 0f
                            if (!f1 && !f2 && bottomRect.width() > 0f) {
                                val margin2 = labelMargin
                                val inflated2 = RectF(bottomRect.left - margin2, bottomRect.top - margin2, bottomRect.right + margin2, bottomRect.bottom + margin2)
                                val f3 = inflated2.intersects(poiA.left, poiA.top, poiA.right, poiA.bottom) && poiA.width() > 0f
                                val f4 = inflated2.intersects(poiB.left, poiB.top, poiB.right, poiB.bottom) && poiB.width() > 0f
                                if (!f3 && !f4) continue
                            }
                            continue@candidates
                        }
                        if (bottomRect.width() > 0f) {
                            val margin = labelMargin
                            val inflated = RectF(bottomRect.left - margin, bottomRect.top - margin, bottomRect.right + margin, bottomRect.bottom + margin)
                            val f1 = inflated.intersects(poiA.left, poiA.top, poiA.right, poiA.bottom) && poiA.width() > 0f
                            val f2 = inflated.intersects(poiB.left, poiB.top, poiB.right, poiB.bottom) && poiB.width() > 0f
                            if (!f1 && !f2) continue
                        }
                        continue@candidates
                    }
                    // classifyOverlap is called with the candidate's rect as the outer one. An
                    // accepted label therefore rejects the candidate only when it reaches past the
                    // labelMargin inset into the candidate's icon or text.
                    if (classifyOverlap(topRect, poiA, poiB) != 1 && classifyOverlap(bottomRect, poiA, poiB) != 1) {
                        continue
                    }
                    continue@candidates
                }
            } else if (dipConverter.useInflatedOverlap) {
                for (other in accepted) {
                    projectToScreen(pvmMatrix, other.position.x + offsetX, other.position.y + offsetY, sp2)
                    val oIconRect = other.iconRect
                    poiA.set(oIconRect.left, oIconRect.top, oIconRect.right, oIconRect.bottom)
                    poiA.offset(sp2.x, sp2.y)
                    val oTextRect = other.textRect
                    poiB.set(oTextRect.left, oTextRect.top, oTextRect.right, oTextRect.bottom)
                    poiB.offset(sp2.x, sp2.y)
                    if (classifyOverlap(topRect, poiA, poiB) <= -1 &&
                        classifyOverlap(bottomRect, poiA, poiB) <= -1) {
                        continue
                    }
                    continue@candidates
                }
            } else {
                // poiA and poiB both have zero width here, so a candidate whose icon rect has
                // width is accepted at once.
                if (topRect.width() > 0f && !(poiA.width() > 0f) && !(poiB.width() > 0f)) {
                    poi.visible = true
                    accepted.add(poi)
                    continue
                }
                if (topRect.width() > 0f) {
                    val margin = labelMargin
                    val inflated = RectF(topRect.left - margin, topRect.top - margin, topRect.right + margin, topRect.bottom + margin)
                    val f1 = inflated.intersects(poiA.left, poiA.top, poiA.right, poiA.bottom) && poiA.width() > 0f
                    val f2 = inflated.intersects(poiB.left, poiB.top, poiB.right, poiB.bottom) && poiB.width() > 0f
                    if (f1 || f2) continue
                    if (!(bottomRect.width() > 0f)) continue
                    val margin2 = labelMargin
                    val inflated2 = RectF(bottomRect.left - margin2, bottomRect.top - margin2, bottomRect.right + margin2, bottomRect.bottom + margin2)
                    val f3 = inflated2.intersects(poiA.left, poiA.top, poiA.right, poiA.bottom) && poiA.width() > 0f
                    val f4 = inflated2.intersects(poiB.left, poiB.top, poiB.right, poiB.bottom) && poiB.width() > 0f
                    if (f3 || f4) continue
                } else {
                    if (!(bottomRect.width() > 0f)) continue
                    val margin = labelMargin
                    val inflated = RectF(bottomRect.left - margin, bottomRect.top - margin, bottomRect.right + margin, bottomRect.bottom + margin)
                    val f1 = inflated.intersects(poiA.left, poiA.top, poiA.right, poiA.bottom) && poiA.width() > 0f
                    val f2 = inflated.intersects(poiB.left, poiB.top, poiB.right, poiB.bottom) && poiB.width() > 0f
                    if (f1 || f2) continue
                }
            }
            // A surviving candidate is marked visible and appended to accepted, so later
            // candidates must avoid it as well.
            poi.visible = true
            accepted.add(poi)
        }
    }

    /** POI 텍스트 겹침 메시지 처리. MSG_CLEAR 면 상태만 초기화한다. */
    private fun processSolverMsg(req: TextLayerRequest, what: Int) {
        // MSG_CLEAR resets only the repeat-detection hashes and the multiplier. The next request
        // at the same level then takes the 200 ms changed path.
        if (what == MSG_CLEAR) {
            lastOverlapHash = 0
            lastNonOverlapHash = 0
            delayMultiplier = 0
            return
        }
        // Each completed pass raises the multiplier by one, capped at 8, which lengthens the 850
        // ms delays of later moving repeats. The hashes recorded here are what the next schedule
        // call compares against.
        delayMultiplier = min(delayMultiplier + 1, 8)
        lastOverlapHash = req.overlapLayers.hashCode()
        lastNonOverlapHash = req.nonOverlapLayers.hashCode()

        // A fresh OverlapHelper is built for each pass, and its label, icon and text maps end up
        // in the LabelPlacer.
        val overlapHelper = OverlapHelper(this@PoiOverlapSolver)

        // View size and viewRect must be set before any projection. overlapMbr must be set before
        // layoutText, which rejects labels outside it.
        val w = req.viewWidth; viewWidth = w
        val h = req.viewHeight; viewHeight = h
        viewRect.set(0f, 0f, w, h)
        updateOverlapMbr(req)

        val canvasLabels = ArrayList<MapText>()
        val solverLabels = ArrayList<MapText>()
        // accepted starts empty, so overlap-layer labels are tested against each other only, not
        // against the kept non-overlap labels.
        val accepted = ArrayList<MapText>()

        // Labels of non-overlap layers are kept when they fall inside overlapMbr and their layer
        // is not hidden. resolveOverlaps does not test them against each other.
        for (layer in req.nonOverlapLayers) {
            val entry = layer.bounds
            // Picks the alt or normal style by useAltStyle. The casts throw when styles is null or
            // of another type, which ends the pass through the handler's catch.
            val normal = (if (req.useAltStyle) entry?.secondaryAttr else entry?.primaryAttr) as TextStyle2

            val allStyles = listOf(entry?.primaryAttr as TextStyle2, entry.secondaryAttr as TextStyle2)

            // A negative style code skips the layer, and so does a false from applyTextStyle. A
            // style still being applied at this scale is therefore laid out on a later pass.
            layer.styleCode = styleCodeOf(normal)
            if (layer.styleCode < 0) continue
            if (!applyTextStyle(normal, allStyles, req, true)) continue

            layer.objects?.forEach { obj ->
                val label = obj as? MapText ?: return@forEach
                label.styleCode = layer.styleCode
                // screenPos is recomputed on every pass from the current position plus mapOffset.
                label.screenPos = label.position.plus(mapOffset)
                val placed = layoutText(
                    label, normal, req.useAltStyle,
                    entry, entry.hashCode(), req.scale
                )
                if (placed && !layer.hidden) {
                    solverLabels.add(label)
                }
            }
        }

        // The helper lays out the non-overlap layers, and its labelMap then filters solverLabels.
        // The filtered result replaces the list's contents in place.
        overlapHelper.layout(req.nonOverlapLayers)

        val filtered = OverlapHelper.filterOverlaps(overlapHelper.labelMap, solverLabels)
        solverLabels.clear()
        solverLabels.addAll(filtered)

        // Sorts in place the copy made when the request was posted, not the caller's list.
        req.nonOverlapLayers.sort()

        // Overlap layers are processed inside try/catch. A failure stops collecting further
        // overlap labels, but the labels gathered so far are still placed and published.
        try {
            for (layer in req.overlapLayers) {
                val entry = layer.bounds
                val normal = (if (req.useAltStyle) entry?.secondaryAttr else entry?.primaryAttr) as TextStyle2

                val allStyles = listOf(entry?.primaryAttr as TextStyle2, entry.secondaryAttr as TextStyle2)

                layer.styleCode = styleCodeOf(normal)
                if (layer.styleCode < 0) continue
                if (!applyTextStyle(normal, allStyles, req, true)) continue

                layer.objects?.forEach { obj ->
                    val label = obj as? MapText ?: return@forEach
                    label.styleCode = layer.styleCode
                    label.screenPos = label.position.plus(mapOffset)
                    if (layoutText(
                            label, normal, req.useAltStyle,
                            entry, entry.hashCode(), req.scale
                        )) {
                        canvasLabels.add(label)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Sorting sets the priority order for the first-fit pass in resolveOverlaps.
        canvasLabels.sort()

        resolveOverlaps(canvasLabels, accepted, req.pvmMatrix)

        // Results are written into the caller's arrays from the worker thread, so their contents
        // change while other threads may be reading them.
        req.nonOverlapArray.clear()
        req.nonOverlapArray.addAll(solverLabels)
        req.overlapArray.clear()
        req.overlapArray.addAll(accepted)

        val animator = req.textFadeAnimator
        // Under the LabelPlacer's lock, pinnedLabels is rebuilt from this pass's labels,
        // non-overlap ones first. A label seen for the first time gets alpha 0 and sets
        // needsRebuild, so it starts transparent. Labels already known keep their current alpha.
        synchronized(animator) {
            animator.pinnedLabels.clear()
            for (label in solverLabels) {
                animator.pinnedLabels.add(label)
                if (!animator.labelAlphas.containsKey(label)) {
                    animator.labelAlphas[label] = 0f
                    animator.needsRebuild = true
                }
            }
            for (label in accepted) {
                animator.pinnedLabels.add(label)
                if (!animator.labelAlphas.containsKey(label)) {
                    animator.labelAlphas[label] = 0f
                    animator.needsRebuild = true
                }
            }
            animator.setLabelMaps(
                overlapHelper.iconMap,
                overlapHelper.textMap,
                overlapHelper.labelMap
            )
        }

        // Records the pass matrix and clears the restart flag set by a zoom-level change.
        lastPvmMatrix = req.pvmMatrix
        pendingRestart = false
    }

    /**
     * 주차 POI 라벨 겹침 메시지 처리
     */
    private fun processParkingMsg(req: ParkingLayerRequest) {
        // overlapMap and noneOverlapMap reach the LabelPlacer as created. textsMap is passed to
        // OverlapHelper.collectParking together with the requested labels.
        val overlapMap = HashMap<String, MutableList<MapText>>()
        val noneOverlapMap = HashMap<String, MutableList<MapText>>()
        val textsMap = HashMap<String, MutableList<MapText>>()

        val w = req.viewWidth; viewWidth = w
        val h = req.viewHeight; viewHeight = h
        viewRect.set(0f, 0f, w, h)
        updateOverlapMbr(req)

        val requestedOverlapArray = ArrayList<MapText>()
        val noneOverlapArray = ArrayList<MapText>()
        val overlapArray = ArrayList<MapText>()
        val requestedNoneOverlapArray = ArrayList<MapText>()
        for (layer in req.nonOverlapLayers) {
            val entry = layer.levelRange
            val hash = entry?.hashCode() ?: 0
            // Parking labels are chosen per language: the configured KNSDK language, or
            // KNLanguageType_UNKNOWN when there is no configuration. Layers with no style for that
            // language are skipped.
            val knLanguageType = KNSDK.configuration?.language ?: KNLanguageType.KNLanguageType_UNKNOWN

            val parkingStyle = (if (req.useAltStyle) entry?.secondaryAttr else entry?.primaryAttr) as ParkingStyle2
            val allStyles = listOf(entry?.primaryAttr as ParkingStyle2, entry.secondaryAttr as ParkingStyle2)

            val style = parkingStyle.styles[knLanguageType] ?: continue
            val allStylesForLanguage = listOf(
                allStyles[0].styles[knLanguageType],
                allStyles[1].styles[knLanguageType]
            )

            // Uses the same gating as text layers, but calls applyTextStyle with force = false,
            // which is passed on to styleLoader.loadIcon.
            layer.styleCode = styleCodeOf(style)
            if (layer.styleCode < 0) continue
            if (!applyTextStyle(style, allStylesForLanguage, req, false)) continue

            layer.objectMap?.get(knLanguageType)?.forEach { obj ->
                val label = obj as? MapText ?: return@forEach
                // Parking labels use a fixed scale of 1 and the entry's hash as the cache key, so
                // a change of request scale never forces a relayout here. styleCode and screenPos
                // are set after layout, and layoutText reads neither.
                val valid = layoutText(label, style, req.useAltStyle, entry, hash, 1f)
                label.styleCode = layer.styleCode
                label.screenPos = label.position.plus(mapOffset)

                if (valid) {
                    requestedNoneOverlapArray.add(label)
                }
            }
        }

        req.nonOverlapLayers.sort()

        // The kept non-overlap list is whatever OverlapHelper.collectParking returns for the
        // requested labels.
        noneOverlapArray.addAll(OverlapHelper.collectParking(textsMap, requestedNoneOverlapArray))

        for (layer in req.overlapLayers) {
            val entry = layer.levelRange
            val hash = entry?.hashCode() ?: 0
            val knLanguageType = KNSDK.configuration?.language ?: KNLanguageType.KNLanguageType_UNKNOWN

            val parkingStyle = (if (req.useAltStyle) entry?.secondaryAttr else entry?.primaryAttr) as ParkingStyle2
            val allStyles = listOf(entry?.primaryAttr as ParkingStyle2, entry.secondaryAttr as ParkingStyle2)

            val style = parkingStyle.styles[knLanguageType] ?: continue
            val allStylesForLanguage = listOf(
                allStyles[0].styles[knLanguageType],
                allStyles[1].styles[knLanguageType]
            )

            layer.styleCode = styleCodeOf(style)
            if (layer.styleCode < 0) continue
            if (!applyTextStyle(style, allStylesForLanguage, req, false)) continue

            layer.objectMap?.get(knLanguageType)?.forEach { obj ->
                val label = obj as? MapText ?: return@forEach
                val valid = layoutText(label, style, req.useAltStyle, entry, hash, 1f)
                label.styleCode = layer.styleCode
                label.screenPos = label.position.plus(mapOffset)

                if (valid) {
                    requestedOverlapArray.add(label)
                }
            }
        }

        // Overlap parking labels are sorted, then filtered by resolveOverlaps against an accepted
        // list that starts empty, so they are tested only against each other.
        requestedOverlapArray.sort()

        resolveOverlaps(requestedOverlapArray, overlapArray, req.pvmMatrix)

        req.nonOverlapArray.clear()
        req.nonOverlapArray.addAll(noneOverlapArray)
        req.overlapArray.clear()
        req.overlapArray.addAll(overlapArray)

        val animator = req.textFadeAnimator
        // Publishes to the LabelPlacer exactly as the text pass does, but hands over the parking
        // maps.
        synchronized(animator) {
            animator.pinnedLabels.clear()
            for (label in noneOverlapArray) {
                animator.pinnedLabels.add(label)
                if (!animator.labelAlphas.containsKey(label)) {
                    animator.labelAlphas[label] = 0f
                    animator.needsRebuild = true
                }
            }
            for (label in overlapArray) {
                animator.pinnedLabels.add(label)
                if (!animator.labelAlphas.containsKey(label)) {
                    animator.labelAlphas[label] = 0f
                    animator.needsRebuild = true
                }
            }
            animator.setLabelMaps(overlapMap, noneOverlapMap, textsMap)
        }
    }

    /**
     * 텍스트 스타일에 캐시 또는 로더 결과를 적용한다.
     * 적용할 필요가 없으면(빈 텍스트, 같은 배율로 이미 적용됨) true, 적용을 시도했으면 false.
     */
    private fun applyTextStyle(styleInfo: TextStyle2,
                               lines: List<TextStyle2?>,
                               pending: OverlapRequest,
                               force: Boolean): Boolean {
        // A true result is what lets callers lay the layer out: the text is empty, or a fixed
        // style is already at this scale.
        if (styleInfo.text.isEmpty()) return true
        if (styleInfo.isFixed && styleInfo.fontScale == pending.scale) return true

        val textMap = BitmapAtlas.regionMap

        val key = BitmapAtlas.cacheKey(styleInfo.text, KNSDK.fontPOIType)
        // The cache key combines useAnimation, the display type ordinal, the text and its atlas
        // key, so the same text cached under another mode is a miss.
        val cacheKey = pending.useAnimation.toString() + "_" + (pending.displayType.ordinal) + "_" + styleInfo.text + "_" + key

        // On a cache hit, the style takes the cached text and scale and is refreshed, then its
        // fontScale is set to the request scale. After that, a fixed style returns true on the
        // next pass at the same scale.
        val cachedText = BitmapAtlas.getEntry(cacheKey)?.second as FontType?

        if (cachedText != null) {
            styleInfo.text = cachedText.text
            styleInfo.fontScale = cachedText.scale
            styleInfo.refresh()
            styleInfo.fontScale = pending.scale
            return false
        }

        // On a miss, the texts of both the normal and alt styles (nulls dropped) and their atlas
        // keys go to styleLoader.loadIcon. A null result returns false without changing the style.
        val lineKeyMap = ArrayList<Int>()
        val lineTextMap = ArrayList<String>(lines.filterNotNull().size)
        for (line in lines.filterNotNull()) {
            lineKeyMap.add(BitmapAtlas.cacheKey(line.text, KNSDK.fontPOIType))
            lineTextMap.add(line.text)
        }
        val font = styleLoader.loadIcon(zoomLevel, pending.useAnimation, pending.useAltStyle, pending.displayType,
            lineTextMap, lineKeyMap, force) ?: return false

        styleInfo.text = font.text
        styleInfo.fontScale = font.scale
        styleInfo.refresh()
        styleInfo.fontScale = pending.scale
        return false
    }

    /**
     * 라벨이 overlapMbr 안에 있으면 필요 시 텍스트·아이콘 사각형을 다시 계산하고 true 를 돌려준다.
     */
    private fun layoutText(label: MapText,
                           style: TextStyle2,
                           altStyle: Boolean,
                           header: BoundsInfo?,
                           cachedKey: Int,
                           scale: Float): Boolean {
        // Tests the integer anchor plus offsets against overlapMbr, with inclusive bounds. A label
        // outside returns false without its rectangles being touched.
        val bounds = overlapMbr
        val lx = label.position.x.toInt() + offsetX
        val ly = label.position.y.toInt() + offsetY

        if (lx < bounds.min.x || lx > bounds.max.x || ly < bounds.min.y || ly > bounds.max.y) return false

        // bounds starts as the union of the current text and icon rects, and that value stands
        // when no relayout happens.
        label.bounds.set(label.textRect.left, label.textRect.top, label.textRect.right, label.textRect.bottom)
        label.bounds.union(label.iconRect)

        val prevW = ResourceCache.outlineWidth
        val dpt = dipConverter

        // Relayout happens only when ResourceCache is not busy and the label's cached layout is
        // stale: layerKind does not match the style set in use (1 normal, 2 alt), the BoundsInfo
        // hash differs, or the scale changed. When busy, the old rects are kept and the label
        // still counts as placed.
        if (!ResourceCache.busy.get() &&
            ((!(altStyle && label.layerKind == 2) && !(!altStyle && label.layerKind == 1)) ||
                cachedKey != label.boundsHash || label.scale != scale)) {
            label.boundsHash = cachedKey
            label.scale = scale
            label.layerKind = if (altStyle) 2 else 1

            // outlineWidth becomes 15 dp in pixels and is later used as padding around textRect.
            // The text size is the style's sizeFactor times the type-scaled size, converted from
            // sp.
            ResourceCache.outlineWidth = dpt.dpToPx(15f).toInt()
            val textSize = ResourceCache.textScale(style.type, scale)
            val ts = ResourceCache.textPaint
            ts.textSize = dpt.spToPx(style.sizeFactor * textSize)

            ts.typeface = if (style.bold) ResourceCache.boldTypeface else ResourceCache.regularTypeface

            val fm = ts.fontMetrics
            // lineGap is a negative 10 percent of the line height, so each line adds 0.9 × lineH.
            val lineH = fm.bottom - fm.top
            val lineGap = -0.1f * lineH

            val textH: Float
            val textW: Float
            // Height example with lineH 40 and two lines: each line adds 36, so h = 72. Most types
            // get textH = 2 dp + 4 + 72 = 2 dp + 76, and type 4 gets 72 + 4 = 76. Type 1 is a 44 ×
            // 44 square whatever the line count. A label that is not multi-line gets a zero-size
            // text rect.
            if (label.multiLine) {
                val type = style.type
                if (type != 1.toShort()) {
                    if (type != 4.toShort()) {
                        val lines = label.lines!!
                        var h = 0f
                        var maxW = 0f
                        for (line in lines) {
                            val w = ts.measureText(line!!)
                            if (maxW < w) maxW = w
                            h += lineH + lineGap
                        }
                        textH = dpt.dpToPx(2f) - lineGap + h
                        textW = dpt.dpToPx(2f) + maxW
                    } else {
                        val lines = label.lines!!
                        var h = 0f
                        var maxW = 0f
                        for (line in lines) {
                            val w = ts.measureText(line!!)
                            if (maxW < w) maxW = w
                            h += lineH + lineGap
                        }
                        textH = h - lineGap
                        textW = dpt.dpToPx(2f) + maxW
                    }
                } else {
                    textH = lineH * 1.1f
                    textW = textH
                }
            } else {
                textW = 0f
                textH = 0f
            }

            // With a box, type 4 centres the text on the anchor and places the box by anchorX and
            // anchorY. Other types hang the text below the anchor (top at 0) and put the box above
            // the anchor for multi-line labels, or centred on it otherwise.
            if (style.useBox) {
                val boxW = dpt.spToPx(style.boxWidth)
                val boxH = dpt.spToPx(style.boxHeight)

                val bgRect = RectF()
                if (style.type == 4.toShort()) {
                    label.textRect.top = -textH / 2f
                    label.textRect.bottom = label.textRect.top + textH
                    label.textRect.left = -textW / 2f
                    label.textRect.right = label.textRect.left + textW
                    label.iconRect.set(0f, 0f, boxW, boxH)
                    bgRect.set(0f, 0f, boxW, boxH)
                    // An anchorX of 0.5 leaves the box centred horizontally. Larger values shift
                    // it right by a fraction of boxW.
                    label.iconRect.offset((style.anchorX - 0.5f) * boxW, style.anchorY - boxH * 0.5f)
                    bgRect.offset((style.anchorX - 0.5f) * boxW, style.anchorY - boxH * 0.5f)
                } else {
                    label.textRect.top = 0f
                    label.textRect.bottom = textH
                    label.textRect.left = -textW / 2
                    label.textRect.right = label.textRect.left + textW
                    val boxCx = boxW / 2f
                    val boxCy = boxH / 2f

                    if (label.multiLine) {
                        label.iconRect.set(-boxCx, -boxH, boxCx, 0f)
                        bgRect.set(-boxCx, -boxH, boxCx, 0f)
                    } else {
                        label.iconRect.set(-boxCx, -boxCy, boxCx, boxCy)
                        bgRect.set(-boxCx, -boxCy, boxCx, boxCy)
                    }
                }

                // Corners are written in the order left-bottom, right-bottom, right-top, left-top.
                // resolveOverlaps relies on that order when it reads indices 0, 1, 2 and 5.
                label.iconVerts[0] = label.iconRect.left
                label.iconVerts[1] = label.iconRect.bottom
                label.iconVerts[2] = label.iconRect.right
                label.iconVerts[3] = label.iconRect.bottom
                label.iconVerts[4] = label.iconRect.right
                label.iconVerts[5] = label.iconRect.top
                label.iconVerts[6] = label.iconRect.left
                label.iconVerts[7] = label.iconRect.top

                label.textVerts[0] = label.textRect.left
                label.textVerts[1] = label.textRect.bottom
                label.textVerts[2] = label.textRect.right
                label.textVerts[3] = label.textRect.bottom
                label.textVerts[4] = label.textRect.right
                label.textVerts[5] = label.textRect.top
                label.textVerts[6] = label.textRect.left
                label.textVerts[7] = label.textRect.top

                label.bounds.set(label.textRect.left, label.textRect.top, label.textRect.right, label.textRect.bottom)
                label.bounds.union(bgRect)

                try {
                    // vertBuffer holds the icon vertices first, then the text vertices starting at
                    // offset 8. The no-box path writes only the text half.
                    System.arraycopy(label.iconVerts, 0, label.vertBuffer, 0, label.iconVerts.size)
                    System.arraycopy(label.textVerts, 0, label.vertBuffer, label.iconVerts.size, label.textVerts.size)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Without a box, the text rect is centred on the anchor.
                label.textRect.top = -textH / 2f
                label.textRect.bottom = textH + label.textRect.top
                label.textRect.left = -textW / 2f
                label.textRect.right = textW + label.textRect.left

                label.textVerts[0] = label.textRect.left
                label.textVerts[1] = label.textRect.bottom
                label.textVerts[2] = label.textRect.right
                label.textVerts[3] = label.textRect.bottom
                label.textVerts[4] = label.textRect.right
                label.textVerts[5] = label.textRect.top
                label.textVerts[6] = label.textRect.left
                label.textVerts[7] = label.textRect.top

                try {
                    System.arraycopy(label.textVerts, 0, label.vertBuffer, 8, label.textVerts.size)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // bounds is reset to the unpadded text rect, then textRect grows by outlineWidth on
            // every side. resolveOverlaps reads this padded textRect for hidden-label tests.
            label.bounds.set(label.textRect.left, label.textRect.top, label.textRect.right, label.textRect.bottom)
            val pad = ResourceCache.outlineWidth.toFloat()
            label.textRect.left -= pad
            label.textRect.right += pad
            label.textRect.top -= pad
            label.textRect.bottom += pad
        }

        // boundsInfo is set on every call that passes the MBR test, whether or not a relayout
        // happened.
        label.boundsInfo = header

        return true
    }

    /**
     * Pads the draw MBR on all four sides by a tenth of its larger side, so labels just off screen
     * are laid out too. A 1000 × 600 MBR grows by 100 each way, to 1200 × 800.
     */
    private fun updateOverlapMbr(pending: OverlapRequest) {
        val bounds = pending.drawMbr
        val expand = maxOf(
            (bounds.max.x - bounds.min.x),
            (bounds.max.y - bounds.min.y)
        )
        val pad = expand / 10
        overlapMbr.min.x = bounds.min.x - pad
        overlapMbr.min.y = bounds.min.y - pad
        overlapMbr.max.x = bounds.max.x + pad
        overlapMbr.max.y = bounds.max.y + pad
    }

    /**
     * 스타일 종류 코드: 0~5 → 1, 100 → 2, 101 → 3, 그 외 -1
     */
    private fun styleCodeOf(style: TextStyle2): Int {
        // type is a Short, so negative values and values from 6 to 99 fall through to -1 and their
        // layer is skipped.
        val code = style.type
        return when {
            code < 0 -> -1
            code < 6 -> 1
            code == 100.toShort() -> 2
            code == 101.toShort() -> 3
            else -> -1
        }
    }

    /**
     * 주차 POI 레이어 겹침 계산 요청
     */
    class ParkingLayerRequest(
        val overlapLayers: ArrayList<ParkingLayerEntry>,
        val nonOverlapLayers: ArrayList<ParkingLayerEntry>,
        pvmMatrix: FloatArray, viewWidth: Float, viewHeight: Float,
        useAltStyle: Boolean, drawMbr: MBR,
        nonOverlapArray: ArrayList<MapText>, overlapArray: ArrayList<MapText>,
        textFadeAnimator: LabelPlacer, displayType: KNDisplayType,
        useAnimation: Boolean, scale: Float
    ) : OverlapRequest(pvmMatrix, viewWidth, viewHeight, useAltStyle, drawMbr, nonOverlapArray, overlapArray,
        textFadeAnimator, displayType, useAnimation, scale)

    /**
     * 겹침 계산 요청 공통 값
     */
    open class OverlapRequest(
        val pvmMatrix: FloatArray,
        val viewWidth: Float,
        val viewHeight: Float,
        val useAltStyle: Boolean,
        val drawMbr: MBR,
        val nonOverlapArray: ArrayList<MapText>,
        val overlapArray: ArrayList<MapText>,
        val textFadeAnimator: LabelPlacer,
        val displayType: KNDisplayType,
        val useAnimation: Boolean,
        val scale: Float
    )

    /**
     * POI 텍스트 레이어 겹침 계산 요청
     */
    class TextLayerRequest(
        val overlapLayers: ArrayList<RouteLayer>,
        val nonOverlapLayers: ArrayList<RouteLayer>,
        pvmMatrix: FloatArray, viewWidth: Float, viewHeight: Float,
        useAltStyle: Boolean, drawMbr: MBR,
        nonOverlapArray: ArrayList<MapText>, overlapArray: ArrayList<MapText>,
        textFadeAnimator: LabelPlacer, displayType: KNDisplayType,
        useAnimation: Boolean, scale: Float
    ) : OverlapRequest(pvmMatrix, viewWidth, viewHeight, useAltStyle, drawMbr, nonOverlapArray, overlapArray,
        textFadeAnimator, displayType, useAnimation, scale)
}
