/*
 * Builds the triangle vertex data for a polyline whose runs of points can each have their own
 * colour, and places a repeating pattern image along it while rendering. Points come in through
 * the secondary constructor or addSegment. Each records the colour of the run it ends in colorMap,
 * keyed by the point count. Both then call buildSegmentVertices, which runs buildVertexData on a
 * worker thread and blocks until it returns. That build refills lengthMap, points and lineColorVtx
 * and the derived keys as side effects, and the content hash of the returned array becomes the new
 * id. Setters clamp their input and ask renderUpdateCommand to refresh with 480, and
 * updateToInLinePatternArrow reads position and lengthMap as they stood after the last rebuild.
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal

import android.graphics.Bitmap
import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.Matrix
import android.util.SparseArray
import android.util.SparseIntArray
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.cache.Texture
import com.brisavik.knsdk.color.ColorFormatter
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.listener.FloatPointMath
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.render.GlEs3Renderer
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Change geometry only through the constructor or addSegment, so position keys stay contiguous
 * from 0 and every run has a colorMap entry; buildVertexData depends on both.
 */
class KNMapSegmentPolyline() : KNMapGroundObjectConstants() {
    // region variable
    var patternImage: Bitmap? = null
        set(value) {
            field = value
            value?.apply {
                // patternSize keeps the bitmap's own size; updateArrowPattern falls back to it
                // only when passed -1.
                this@KNMapSegmentPolyline.patternSize = Pair(this@apply.width.toFloat(), this@apply.height.toFloat())
                this@KNMapSegmentPolyline.isPatternPolygon = false
                // patternId is the key under which updateToInLinePatternArrow looks the bitmap up
                // and registers it with the renderer; -1 means no pattern has been set yet.
                this@KNMapSegmentPolyline.patternId = this@apply.hashCode()

                // The width is passed as patternHeight, so the quad starts square: a 32x16 bitmap
                // gives corners at ±16 on both axes.
                this@KNMapSegmentPolyline.updateArrowPattern(patternHeight = this@KNMapSegmentPolyline.patternSize.first)
            } ?: let {
                // Clearing the pattern leaves patternId as it was; updateToInLinePatternArrow
                // still skips placement because it also requires patternImage to be non-null.
                this.isPatternPolygon = true
            }
            // Every setter ends with this refresh request, passing 480; nothing happens while
            // renderUpdateCommand is null.
            renderUpdateCommand?.onUpdateRenderer(480)
        }
    /**
     * Written only by updateId, together with innerId. It starts as this object's identity hash
     * and is replaced by the content hash of the vertex array after each rebuild.
     */
    internal var id: Int = -1
        private set
    var strokeColor: Int = -1
        set(value) {
            field = value
            // Stored as [r, g, b, a] floats produced by colorToFloats.
            this.innerLineStrokeColor = colorToFloats(value)
            renderUpdateCommand?.onUpdateRenderer(480)
        }
    var lineWidth: Float = 15f
        set(value) {
            // Clamped to 1..50, so 0.2 becomes 1 and 80 becomes 50; only a refresh is requested
            // and the vertex data is not rebuilt.
            field = value.coerceAtLeast(1f).coerceAtMost(50f)
            renderUpdateCommand?.onUpdateRenderer(480)
        }
    var strokeLineWidth: Float = 4f
        set(value) {
            // Clamped to 0..10, so -3 gives 0 and 12 gives 10.
            field = minOf(10f, maxOf(0f, value))
            renderUpdateCommand?.onUpdateRenderer(480)
        }
    var capType: KNLineCapType = KNLineCapType.KNLineCapType_Round
        set(value) {
            // Assigning the current cap type returns before any rebuild or refresh.
            if (value == field) {
                return
            }

            field = value
            // The cap type changes the size and layout of the vertex array, since round caps add
            // 16-triangle fans at both ends. The vertices are therefore rebuilt and their content
            // hash becomes the new id.
            updateId(buildSegmentVertices().contentHashCode())
            renderUpdateCommand?.onUpdateRenderer(480)
        }
    var tag: Int = -1
    var isVisible: Boolean = true
    /**
     * Points are keyed by their index, 0..n-1 with no gaps; buildVertexData reads neighbours with
     * get(key - 1) and get(key - 2), so the keys must stay contiguous.
     */
    private var position: SparseArray<FloatPoint> = SparseArray()
    /**
     * Set by buildVertexData from the vertex key, the colour array hash and id; it stays -1 until
     * the first build with at least two points.
     */
    internal var innerColorVtxKey: Int = -1
    /**
     * Maps a point count to the [r, g, b, a] colour of the run ending at that count. Insertion
     * order matters, because buildVertexData colours the first vertices with the first entry.
     */
    private val colorMap: LinkedHashMap<Int, FloatArray?> = LinkedHashMap()
    /**
     * Maps a point key to the running path length up to that point, with each segment length
     * truncated to Int before it is added. buildVertexData rebuilds it and
     * updateToInLinePatternArrow reads it.
     */
    private val lengthMap: SparseIntArray = SparseIntArray()

    // 화살표 정보
    internal val arrowPatternVtx: FloatArray = FloatArray(8)
    /**
     * (-1, -1) until a bitmap is set; updateArrowPattern uses it only when called with -1.
     */
    private var patternSize: Pair<Float, Float> = Pair(-1f, -1f)
    internal var patternId: Int = -1
    /**
     * True while no bitmap is set; the patternImage setter switches it.
     */
    internal var isPatternPolygon: Boolean = true

    /**
     * Float index into the colour array that buildVertexData is filling. It advances by 3 per
     * vertex, so bufferPos / 3 is the next vertex to colour.
     */
    private var bufferPos: Int = 0
    // endregion

    // region encoding
    internal var innerLineStrokeColor: FloatArray? = null
        private set
    /**
     * Three floats (r, g, b) per vertex of the last built vertex array, written by
     * buildVertexData.
     */
    internal var lineColorVtx: FloatArray? = null
        private set
    /**
     * Returns texCoords, which setLineColor fills with the [r, g, b, a] line colour.
     */
    internal val innerLineColor get() = texCoords
    internal val vertexBuffer get() = vertices
    // endregion

    // region properties

    /**
     * 0 ~ 65535 범위로 보정하여 할당한다.
     */
    var priority: Int = 0
        set(value) {
            // Out-of-range values are clamped rather than rejected: -5 becomes 0 and 70000 becomes
            // 65535, while values already in 0..65535 pass through.
            field = if (value < 0 || value >= 0x10000) 0xffff.coerceAtMost(0.coerceAtLeast(value)) else value
            this.innerPriority = field
            renderUpdateCommand?.onUpdateRenderer(480)
        }
    /**
     * Set by buildVertexData; it is true exactly when the line has two points.
     */
    internal var isSingleLine: Boolean = false
    // endregion

    // region init method
    init {
        // Gives each instance an identity-based id before any geometry exists; the secondary
        // constructor runs after this block and replaces it.
        updateId(System.identityHashCode(this))
    }

    // 선 구간 정보를 이용한 초기화 메서드
    constructor(
        position: List<FloatPoint>,
        lineColor: Int = -16777216,
        strokeLineColor: Int = -1,
        lineWidth: Float = 15f,
        strokeLineWidth: Float = 4f,
        pattern: Bitmap? = null,
        priority: Int = 0
    ) : this() {
        // Goes through the patternImage setter, so a non-null pattern also fills patternId and
        // arrowPatternVtx here.
        this.patternImage = pattern
        setLineColor(lineColor)
        // Written directly rather than through strokeColor, so the strokeColor property keeps -1.
        this.innerLineStrokeColor = colorToFloats(strokeLineColor)
        this.lineWidth = lineWidth
        this.strokeLineWidth = strokeLineWidth
        // Unlike addSegment, the constructor keeps consecutive duplicate points as given, with
        // keys 0..n-1.
        position.forEachIndexed { index, floatPoint ->
            this.position.put(index, floatPoint)
        }
        // One colour run covers all the initial points and is keyed by their count; the !! throws
        // if innerLineColor is null.
        colorMap[position.size] = innerLineColor!!
        this.priority = priority
        // With fewer than two points no vertex data is built, and the id comes from the hash of a
        // four-zero array.
        updateId(buildSegmentVertices().contentHashCode())
        renderUpdateCommand?.onUpdateRenderer(480)
    }
    // endregion

    private fun updateArrowPattern(patternHeight: Float) {
        try {
            // Without a bitmap, the quad is left untouched.
            patternImage ?: return
            // -1 selects the bitmap's own width and height; any other value makes a square with
            // that side.
            val widthHeightPoint = FloatPoint(
                if (patternHeight == -1f) patternSize.first else patternHeight,
                if (patternHeight == -1f) patternSize.second else patternHeight
            )

            // Setting top above bottom and then shifting by half the size centres the quad on the
            // origin; a side of 20 gives x and y from -10 to 10.
            val uvPointSet = RectF().let { rectSet ->
                rectSet.set(0f, widthHeightPoint.y, widthHeightPoint.x, 0f)
                rectSet.offset(-0.5f * widthHeightPoint.x, -0.5f * widthHeightPoint.y)

                // Corners run bottom-left, bottom-right, top-right, top-left, a counter-clockwise
                // order, and fill the 8 floats of arrowPatternVtx as x, y pairs.
                arrayOf(
                    FloatPoint(rectSet.left, rectSet.bottom),
                    FloatPoint(rectSet.right, rectSet.bottom),
                    FloatPoint(rectSet.right, rectSet.top),
                    FloatPoint(rectSet.left, rectSet.top)
                )
            }
            uvPointSet.forEachIndexed { index, floatPoint ->
                val arrIndex = index * 2
                this.arrowPatternVtx[arrIndex] = floatPoint.x
                this.arrowPatternVtx[arrIndex + 1] = floatPoint.y
            }
        } catch (e: Exception) {
            // A failure is only logged; arrowPatternVtx keeps whatever was written before it.
            e.printStackTrace()
        }
    }

    /**
     * 선 구간을 추가할 때 사용한다.
     */
    fun addSegment(points: List<FloatPoint>, color: Int) {
        // Converted once, so a single colour covers the whole appended run.
        val segmentColor = colorToFloats(color)
        // New points continue the key sequence after the stored ones; with 3 stored points, 2 new
        // ones get keys 3 and 4.
        val currentPos = position.size()
        points.forEachIndexed { index, floatPoint ->
            this.position.put(currentPos + index, floatPoint)
        }
        // Reached only when there are no stored and no new points; then no colour is recorded and
        // nothing is rebuilt.
        if (position.size() == 0) return

        // 이전 좌표와 같은 좌표는 제외한다.
        val filteredPosition = SparseArray<FloatPoint>()
        var prevPoint = FloatPoint()
        // Point 0 is always kept. The loop then keeps a point only when prevPoint is non-zero and
        // the point differs from it.
        filteredPosition.put(0, this.position.get(0))
        var filteredIndex = 1
        for (index in 0 until this.position.size()) {
            val floatPoint = this.position.valueAt(index)
            // A point equal to the one before it is dropped, so [A, A, B] filters to [A, B].
            if (!prevPoint.isZeroPoint && !(floatPoint - prevPoint).isZeroPoint) {
                filteredPosition.put(filteredIndex, floatPoint)
                filteredIndex++
            }
            prevPoint = floatPoint
        }
        // The filtered list replaces the stored one, so dropped duplicates are also gone for later
        // calls.
        this.position = filteredPosition

        // The colour is keyed by the filtered total, marking where this run ends; runs of 3 and
        // then 2 distinct points give keys 3 and 5.
        colorMap[filteredPosition.size()] = segmentColor
        // Rebuilding also refreshes lengthMap, lineColorVtx and the vertex keys derived from them.
        updateId(buildSegmentVertices().contentHashCode())
        renderUpdateCommand?.onUpdateRenderer(480)
    }

    /**
     * id and innerId are always written together, so both hold the same value.
     */
    private fun updateId(value: Int) {
        this.id = value
        this.innerId = value
    }

    /**
     * 구간의 꼭지점 좌표 정보를 모두 업데이트한다.
     */
    private fun buildSegmentVertices(): FloatArray {
        // Fewer than two points cannot form a segment; the four zeros are returned so the caller
        // still has an array to hash.
        if (position.size() < 2) return floatArrayOf(0f, 0f, 0f, 0f)
        // buildVertexData writes this polyline's fields from the worker thread. get() below blocks
        // the caller until it finishes, and completing the future makes those writes visible to
        // the caller.
        val future = FutureTask {
            KNMapSegmentPolyline.buildVertexData(this)
        }
        Executors.newCachedThreadPool().execute(future)
        // This refresh may be requested while the build is still running.
        renderUpdateCommand?.onUpdateRenderer(480)

        // Blocks until the build returns. An exception inside buildVertexData reaches the caller
        // wrapped in ExecutionException, and TimeoutException is thrown after five hours.
        return future.get(5, TimeUnit.HOURS)
    }

    /**
     * Returns an integer bounding box of points, with every coordinate shifted by 400000 and
     * truncated; an empty list gives a zero box.
     */
    internal fun getMBR(): MBR {
        if (points.isEmpty()) {
            return MBR(
                IntPoint(0, 0),
                IntPoint(0, 0)
            )
        }
        // Sorting reorders points in place. Each corner takes the smallest or largest x and y
        // over all points separately.
        Collections.sort(this.points, xComparator)
        val minPoint = FloatPoint(points.minOf { it.x }, points.minOf { it.y })
        Collections.sort(this.points, positionXComparator)
        val maxPoint = FloatPoint(points.maxOf { it.x }, points.maxOf { it.y })
        // 400000 is added before truncation, so a point at (-10.5, 3.2) maps to (399989, 400003).
        return MBR(
            IntPoint((minPoint.x + 400000).toInt(), (minPoint.y + 400000).toInt()),
            IntPoint((maxPoint.x + 400000).toInt(), (maxPoint.y + 400000).toInt())
        )
    }

    // region setter
    /**
     * 선 색상 변경한다.
     *
     * @param value : 색상 값
     */
    fun setLineColor(value: Int) {
        // Stores [r, g, b, a] in texCoords, which is exposed as innerLineColor; colorMap is not
        // touched, so the per-run colours already built stay as they are.
        this.texCoords = this.colorToFloats(value)
        renderUpdateCommand?.onUpdateRenderer(480)
    }
    // endregion

    // region interface method
    internal fun updateToInLinePatternArrow(
        modelMatrix: FloatArray,
        arrowWidth: Float,
        asRenderer: MapRenderer,
        scale: Float,
        levelPoly: Int,
        screenMbr: MBR,
        isTablet: Boolean
    ) {
        // Placement runs only when both a bitmap and a patternId are set; otherwise only the final
        // refresh happens.
        if (patternImage != null && patternId != -1) {
            // The spacing falls back to arrowWidth when the renderer has no texture yet.
            var patternMoveDistance = arrowWidth.toInt()
            // Reshapes the pattern quad into an arrowWidth square before it is uploaded below.
            updateArrowPattern(patternHeight = arrowWidth)
            // null means the bitmap is not in the renderer yet; the else branch registers it so a
            // later call can find it.
            val textureInfo = asRenderer.getTexture(patternId, false)
            if (textureInfo != null) {
                val scrPoint1 = FloatPoint()
                val halfScreenWidth = asRenderer.viewWidth / 2f
                // Unprojects two screen points one texture width apart at the middle of the
                // screen; the difference of their map x is the texture width in map units.
                asRenderer.unprojectPoint(
                    screenX = textureInfo.size.first.toInt() + halfScreenWidth,
                    screenY = textureInfo.size.second.toFloat(),
                    result = scrPoint1,
                    allowNegative = false
                )
                // Truncated to Int before the difference is taken.
                val screenMoveDistance = scrPoint1.x.toInt()
                // getModelMatrix x이동값
                asRenderer.unprojectPoint(
                    screenX = halfScreenWidth,
                    screenY = textureInfo.size.second.toFloat(),
                    result = scrPoint1,
                    allowNegative = false
                )
                // The spacing is 1.5 times the texture width in map units; unprojected x values of
                // 1040 and 1000 give abs(1.5 * 40) = 60.
                patternMoveDistance = abs(1.5f * (screenMoveDistance - scrPoint1.x)).toInt()
                // getModelMatrix x이동을 위한 x Value 계산

                if (!textureInfo.isRecycled) {
                    textureInfo.recycle()
                }

                // Both branches make the same calls, choosing GLES30 for a GlEs3Renderer (the GL ES 3
                // context KNBaseMapView asks for) and GLES20 otherwise.
                if (asRenderer !is GlEs3Renderer) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureInfo.textureIds[0])
                    // markerCount is used as the uniform location and receives 250.0f.
                    GLES20.glUniform1f(asRenderer.markerCount, 250.0f)
                    // The cache key combines the quad's content hash with patternId, so a new
                    // arrowWidth or a new bitmap gives a different buffer entry.
                    MapRenderer.updateAttribute(
                        renderer = asRenderer,
                        cache = asRenderer.camera!!,
                        name = "${arrowPatternVtx.contentHashCode()}_${patternId}_13".intern(),
                        values = arrowPatternVtx,
                        indices = asRenderer.getRenderConfig().arrowNormals
                    )
                    // columnCount is the x,y position attribute; each vertex is 2 tightly packed
                    // floats starting at offset 0.
                    GLES20.glVertexAttribPointer(
                        asRenderer.columnCount,
                        2,
                        GLES20.GL_FLOAT,
                        false,
                        0,
                        0
                    )
                } else {
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureInfo.textureIds[0])
                    GLES30.glUniform1f(asRenderer.markerCount, 250.0f)
                    MapRenderer.updateAttribute(
                        renderer = asRenderer,
                        cache = asRenderer.camera!!,
                        name = "${arrowPatternVtx.contentHashCode()}_${patternId}_13".intern(),
                        values = arrowPatternVtx,
                        indices = asRenderer.getRenderConfig().arrowNormals
                    )
                    GLES30.glVertexAttribPointer(
                        asRenderer.columnCount,
                        2,
                        GLES30.GL_FLOAT,
                        false,
                        0,
                        0
                    )
                }
            } else {
                // The comparison with false skips registration when tiltOption is null, as well as
                // when the key is already present.
                if (asRenderer.zoomOption?.contains(patternId) == false) {
                    // Registers the bitmap under patternId, the same key that getTexture is called
                    // with above.
                    patternImage?.let { asRenderer.zoomOption?.putTexture(patternId, Texture(it)) }
                }
            }

            // 선 구간 위치에 따라 화살표 변환값을 업데이트 한다.
            val segmentVtxPoints = position
            // Each key k above 0 stands for the segment from point k-1 to point k.
            for (index in 0 until segmentVtxPoints.size()) {
                val lengthKey: Int = segmentVtxPoints.keyAt(index)
                val floatPointValue = segmentVtxPoints.valueAt(index)
                if (lengthKey <= 0) {
                    continue
                }
                // Running length at the segment end; SparseIntArray.get returns 0 for a missing
                // key.
                val componentPointValue: Int = lengthMap.get(lengthKey)
                // Running length at the segment start.
                val distance = lengthMap.get(lengthKey - 1)
                val posPoint = position.get(lengthKey - 1)
                // 현재 화면에 보이는 구간만 체크한다.

                if (!GeoUtils.isInMbr(posPoint, screenMbr) &&
                    !GeoUtils.isInMbr(floatPointValue, screenMbr)
                ) {
                    // A segment is skipped when neither endpoint lies inside screenMbr.
                    continue
                }
                // The first placement as a running length. The first segment starts one spacing
                // from its start. Later segments start at the first multiple of the spacing
                // strictly above distance: spacing 60 with distance 150 gives center 30 and 180,
                // and distance 120 also gives 180.
                val moveValue: Int = if (lengthKey <= 1) {
                    // 첫 번째 패턴은 moveValue 를 고정한다.
                    patternMoveDistance
                } else {
                    val center: Int = if (distance == 0 || patternMoveDistance == 0
                    ) 0 else distance % abs(patternMoveDistance)
                    // 패턴 간격 + 이전 구간까지의 길이 - 이전 구간에서 남은 값(center)
                    abs(patternMoveDistance) + distance - center
                }
                // The check also requires a spacing of at least 1, which keeps the step below
                // positive; Kotlin's step throws IllegalArgumentException for 0.
                val moveBoolean: Boolean =
                    moveValue >= 0 && componentPointValue >= 0 && moveValue < componentPointValue &&
                        abs(patternMoveDistance) in 1 until componentPointValue
                // 패턴이 움직일 수 있는 거리에 속해 있는 구간만 계산할 수 있도록 필터링 한다.
                // - componentPointValue 가 moveValue 보다 크지 않으면 패턴 업데이트 필요 없음

                if (moveBoolean.not()
                ) {
                    continue
                }
                // degree rotates the pattern, and (normalX, normalY) is the unit vector along the
                // segment used to place it.
                val angleRad = atan2(
                    (floatPointValue.y - posPoint.y).toDouble(),
                    (floatPointValue.x - posPoint.x).toDouble()
                )
                val degree: Float = Math.toDegrees(angleRad).toFloat()
                val normalX: Float = cos(angleRad).toFloat()
                val normalY: Float = sin(angleRad).toFloat()

                // modelMatrix belongs to the caller and is reset to identity before each placement.
                // 구간 시작점에서 진행 방향으로 패턴 간격만큼씩 이동한다.

                for (offset in moveValue until componentPointValue step abs(patternMoveDistance)) {
                    Matrix.setIdentityM(modelMatrix, 0)
                    val moveAmount: Float = (offset - distance).toFloat()
                    Matrix.translateM(
                        modelMatrix,
                        0,
                        normalX * moveAmount + posPoint.x,
                        moveAmount * normalY + posPoint.y,
                        0f
                    )
                    // Z축 기준으로 회전
                    Matrix.rotateM(modelMatrix, 0, degree, 0f, 0f, 1f)

                    // Called once per placement, after modelMatrix has been set for it.
                    asRenderer.startTracking()
                    // Stops once the next offset would pass the segment end; an end of 300,
                    // spacing 60 and offset 260 give -20 and break.
                    val remainOffset: Int = componentPointValue - (abs(patternMoveDistance) + offset)
                    if (remainOffset < 0) {
                        break
                    }
                }
            }
        }

        // Requested on every call, even when nothing is placed.
        renderUpdateCommand?.onUpdateRenderer(480)
    }
    // endregion

    // region inner method
    fun colorToFloats(value: Int): FloatArray {
        // Formats the packed colour as a hex string and parses it back into floats.
        val hex = ColorFormatter.toHexString(value)
        // A null parse result falls through to four zeros.
        parseHexColor(hex)?.let { rgbaArray ->
            // alpha 값을 맨 뒤로
            return rgbaArray.takeIf {
                it.size > 3
            }?.let {
                // Four or more components are read alpha first and reordered to [r, g, b, a], so
                // [1.0, 0.2, 0.4, 0.6] becomes [0.2, 0.4, 0.6, 1.0].
                floatArrayOf(it[1], it[2], it[3], it[0])
            } ?: rgbaArray.takeIf {
                // Three components get an alpha of 1.0; any other non-null size yields a
                // one-element array.
                it.size == 3
            }?.let { array ->
                floatArrayOf( array[0], array[1], array[2], 1.0f )
            } ?: FloatArray(1)
        }
        return floatArrayOf(0f, 0f, 0f, 0f)
    }

    /**
     * Round adds 16-triangle fans at both ends in buildVertexData; FLAT ends the geometry exactly
     * at the first and last points.
     */
    enum class KNLineCapType {
        KNLineCapType_Round,
        KNLineCapType_FLAT;
    }
    // endregion

    companion object{
        /**
         * Builds the interleaved vertex array for the whole line. As side effects it sets
         * isSingleLine, appends to points, refills lengthMap and writes bufferPos, lineColorVtx,
         * innerVtxKey and innerColorVtxKey. Each vertex is four floats, a position and a 2D
         * vector, and each triangle is three vertices, 12 floats. At least two points are
         * required, which buildSegmentVertices checks.
         */
        private fun buildVertexData(polyline: KNMapSegmentPolyline): FloatArray {
            // 두개의 position 만 둔 경우 처리하기 위함
            polyline.isSingleLine = polyline.position.size() == 2
            for (index in 0 until polyline.position.size()) {
                val value = polyline.position.valueAt(index)
                // Appends each point to points, shifted by maxCount on both axes; getMBR reads
                // this list.
                polyline.points.add(
                    FloatPoint(
                        value.x - polyline.maxCount,
                        value.y - polyline.maxCount
                    )
                )
            }

            // lengthMap[i] is the truncated running length to point i, so points (0,0), (3,4),
            // (3,10) give 0, 5, 11.
            polyline.lengthMap.clear()
            polyline.lengthMap.put(0,0)
            var totalLength = 0
            for (index in 1 until polyline.position.size()) {
                totalLength += (polyline.position.get(index) - polyline.position.get(index - 1)).length().toInt()
                polyline.lengthMap.put(index, totalLength)
            }

            // extendVector is the first segment; it is divided below into (extendVecX,
            // extendVecY), which orients the start cap and the first quad.
            val startPoint = polyline.position[0]
            val extendVector = polyline.position[1] - startPoint
            val normalLength = sqrt(
                FloatPointMath.dotProduct(
                    extendVector,
                    extendVector.y,
                    extendVector.x * extendVector.x
                ).toDouble()
            ).toFloat()
            val extendVecX = if (normalLength == 0f) 0f else extendVector.x.div(normalLength)
            val extendVecY = if (normalLength == 0f) 0f else extendVector.y.div(normalLength)

            // Reserves 37 triangles of 12 floats (444) per segment, plus 396 more with round caps.
            // Three points with round caps get 396 + 888 = 1284 floats, of which 840 are written.
            val floatArray = if (polyline.capType == KNLineCapType.KNLineCapType_Round) FloatArray(396 + (polyline.position.size() - 1) * 4 * 3 * 37) else FloatArray(
                (polyline.position.size() - 1) * 4 * 3 * 37
            )

            // round floatArray update
            var floatArrayElementIndex = 0
            // Start cap: 16 triangles with all three vertices on the start point. Their vectors
            // are the left perpendicular, the slice's (-sin, cos) and the right perpendicular.
            if (polyline.capType == KNLineCapType.KNLineCapType_Round) {
                // round
                for (arrayElementIndex in 1..16) {
                    // triangleFan
                    val radian = Math.PI * 2.0f / 16 * arrayElementIndex
                    val sinFloat = sin(radian).toFloat()
                    val cosFloat = cos(radian).toFloat()

                    // x / y / 법선 x / 법선 y
                    floatArray[floatArrayElementIndex] = startPoint.x
                    floatArray[floatArrayElementIndex + 1] = startPoint.y
                    floatArray[floatArrayElementIndex + 2] = -extendVecY
                    floatArray[floatArrayElementIndex + 3] = extendVecX
                    // 원의 삼각형 조각의 sin / cos 값
                    floatArray[floatArrayElementIndex + 4] = startPoint.x
                    floatArray[floatArrayElementIndex + 5] = startPoint.y
                    floatArray[floatArrayElementIndex + 6] = -sinFloat
                    floatArray[floatArrayElementIndex + 7] = cosFloat

                    floatArray[floatArrayElementIndex + 8] = startPoint.x
                    floatArray[floatArrayElementIndex + 9] = startPoint.y
                    floatArray[floatArrayElementIndex + 10] = extendVecY
                    floatArray[floatArrayElementIndex + 11] = -extendVecX

                    // 16 slices of 12 floats leave the index at 192 before the first quad.
                    floatArrayElementIndex += 12
                }
            }

            // first extend 값을 할당한다.
            var flag = 0
            floatArray[floatArrayElementIndex + flag] = polyline.position[1].x
            flag += 1
            floatArray[floatArrayElementIndex + flag] = polyline.position[1].y
            flag += 1
            floatArray[floatArrayElementIndex + flag] = -extendVecY
            flag += 1
            floatArray[floatArrayElementIndex + flag] = extendVecX
            flag += 1

            floatArray[floatArrayElementIndex + flag] = startPoint.x
            flag += 1
            floatArray[floatArrayElementIndex + flag] = startPoint.y
            flag += 1
            floatArray[floatArrayElementIndex + flag] = -extendVecY
            flag += 1
            floatArray[floatArrayElementIndex + flag] = extendVecX
            flag += 1

            floatArray[floatArrayElementIndex + flag] = startPoint.x
            flag += 1
            floatArray[floatArrayElementIndex + flag] = startPoint.y
            flag += 1
            floatArray[floatArrayElementIndex + flag] = extendVecY
            flag += 1
            floatArray[floatArrayElementIndex + flag] = -extendVecX
            flag += 1

            floatArray[floatArrayElementIndex + flag] = polyline.position[1].x
            flag += 1
            floatArray[floatArrayElementIndex + flag] = polyline.position[1].y
            flag += 1
            floatArray[floatArrayElementIndex + flag] = -extendVecY
            flag += 1
            floatArray[floatArrayElementIndex + flag] = extendVecX
            flag += 1

            floatArray[floatArrayElementIndex + flag] = startPoint.x
            flag += 1
            floatArray[floatArrayElementIndex + flag] = startPoint.y
            flag += 1
            floatArray[floatArrayElementIndex + flag] = extendVecY
            flag += 1
            floatArray[floatArrayElementIndex + flag] = -extendVecX
            flag += 1

            floatArray[floatArrayElementIndex + flag] = polyline.position[1].x
            flag += 1
            floatArray[floatArrayElementIndex + flag] = polyline.position[1].y
            flag += 1
            floatArray[floatArrayElementIndex + flag] = extendVecY
            flag += 1
            floatArray[floatArrayElementIndex + flag] = -extendVecX
            flag += 1

            // The index now sits 24 floats past the cap: 216 with a round start and 24 with a flat
            // one.
            floatArrayElementIndex += flag

            // 첫 구간의 색상
            var arrowTexCoord = floatArrayOf()

            /**
             * 선 색상 좌표 추가
             */
            val innerLineVtx = FloatArray((polyline.position.size() * 33 + (polyline.position.size() - 1 + 33)) * 36)
            // bufferPos restarts so colours are written from the first vertex of the new array.
            polyline.bufferPos = 0
            // Every vertex written so far, the cap and the first segment, gets the first colorMap
            // entry: 216 floats make 54 vertices and 162 colour floats.
            if (polyline.colorMap.size >= 1) {
                val end = floatArrayElementIndex / 4
                for (index in polyline.bufferPos / 3 until end) {
                    polyline.colorMap.values.firstOrNull()?.also { colorArr ->
                        innerLineVtx[polyline.bufferPos] = colorArr[0]
                        innerLineVtx[polyline.bufferPos + 1] = colorArr[1]
                        innerLineVtx[polyline.bufferPos + 2] = colorArr[2]
                        polyline.bufferPos += 3
                        // arrowTexCoord holds the colour of the run coloured last; it is used for
                        // the three vertices at the next colour change.
                        arrowTexCoord = colorArr
                    }
                }
            }

            try {
                // Joints exist only with three or more points; two-point lines go to the end-cap
                // branch below.
                if (2 < polyline.position.size()) {
                    for (index in 0 until polyline.position.size()) {
                        val colorKey = polyline.position.keyAt(index)
                        // Keys 0 and 1 have no point two steps back. Key k covers the corner at
                        // point k-1 and the segment from k-1 to k.
                        if (colorKey < 2) {
                            continue
                        }

                        val firstPosition = polyline.position.get(colorKey - 2)
                        val secondPosition2 = polyline.position.get(colorKey - 1)
                        val thirdPosition2 = polyline.position.get(colorKey)

                        // Unit directions of the outgoing segment (L2) and the incoming segment
                        // (L1).
                        val normalL2 = thirdPosition2 - secondPosition2
                        val normalLL2 =
                            sqrt((normalL2.x * normalL2.x + normalL2.y * normalL2.y).toDouble()).toFloat()
                        val normalVerticalL2X = normalL2.x / normalLL2
                        val normalVerticalL2Y = normalL2.y / normalLL2

                        val normalL1 = secondPosition2 - firstPosition
                        val normalLL1 =
                            sqrt((normalL1.x * normalL1.x + normalL1.y * normalL1.y).toDouble()).toFloat()
                        var normalVerticalL1X = normalL1.x / normalLL1
                        var normalVerticalL1Y = normalL1.y / normalLL1

                        // Side Check
                        val reverse =
                            secondPosition2.x * (firstPosition.y - thirdPosition2.y) + (thirdPosition2.x * (secondPosition2.y - firstPosition.y) + firstPosition.x * (thirdPosition2.y - secondPosition2.y)) <= 0

                        // reverse holds when the side expression is at most 0, which is a left
                        // turn or a straight run; (0,0), (1,0), (1,1) gives -1. The corner vector
                        // is the sum of both directions turned 90°, clockwise when reverse and
                        // counter-clockwise otherwise. L1 (1,0) and L2 (0,1) give (1,-1) and
                        // (-1,1) respectively.
                        val normalVerticalDegreeL1 = if (reverse) {
                            Pair(
                                normalVerticalL2Y + normalVerticalL1Y,
                                -normalVerticalL2X - normalVerticalL1X
                            )
                        } else {
                            Pair(
                                -normalVerticalL2Y - normalVerticalL1Y,
                                normalVerticalL2X + normalVerticalL1X
                            )
                        }

                        // 직선일 경우, vector 계산 방지를 위한 예외처리
                        if (normalVerticalDegreeL1.first.toDouble() !in -0.001..0.001 || normalVerticalDegreeL1.second.toDouble() !in -0.001..0.001) {
                            // The corner vector is used only when one of its components lies
                            // outside ±0.001. When the two directions nearly cancel, as at a
                            // reversal, L1's direction is kept instead.
                            normalVerticalL1X = normalVerticalDegreeL1.first
                            normalVerticalL1Y = normalVerticalDegreeL1.second
                        }

                        // Normalised to unit length before it is written into the joint triangles.
                        val normalLMid =
                            sqrt((normalVerticalL1X * normalVerticalL1X + normalVerticalL1Y * normalVerticalL1Y).toDouble()).toFloat()
                        normalVerticalL1X /= normalLMid
                        normalVerticalL1Y /= normalLMid

                        // polyline round line data array
                        // x, y, normal 의 값을 적용하여 삼각형의 측정된 꼭지점 정보를 추가한다.
                        var lineCountIndex = 0
                        // 432 floats: 33 fan triangles (396 floats) plus the 36 floats of
                        // baseElement.
                        val lineArray = FloatArray(432).also {
                            // sideSign is +1 for reverse turns and -1 otherwise, and it is applied
                            // to the corner vector inside the fan.
                            val sideSign = if (reverse) 1.0f else -1.0f
                            for (lineIndex in 1..33) {
                                // 33 slices of 2π/33. Each triangle sits on the joint point and
                                // pairs L2's left perpendicular, the slice's (sin, cos) and the
                                // signed corner vector.
                                val radian = Math.PI * 2.0f / 33 * lineIndex
                                val sinFloat = sin(radian).toFloat()
                                val cosFloat = cos(radian).toFloat()

                                it[lineCountIndex] = secondPosition2.x
                                it[lineCountIndex + 1] = secondPosition2.y
                                it[lineCountIndex + 2] = -normalVerticalL2Y
                                it[lineCountIndex + 3] = normalVerticalL2X
                                it[lineCountIndex + 4] = secondPosition2.x
                                it[lineCountIndex + 5] = secondPosition2.y
                                it[lineCountIndex + 6] = sinFloat
                                it[lineCountIndex + 7] = cosFloat
                                it[lineCountIndex + 8] = secondPosition2.x
                                it[lineCountIndex + 9] = secondPosition2.y
                                it[lineCountIndex + 10] = sideSign * normalVerticalL1X
                                it[lineCountIndex + 11] = sideSign * normalVerticalL1Y

                                lineCountIndex += 12
                            }

                            // Three more triangles. The first sits at the joint, between both
                            // perpendiculars of L2 and the unsigned corner vector. The other two
                            // span the outgoing segment from the joint to the third point at
                            // ±(-L2y, L2x).
                            val baseElement = floatArrayOf(
                                secondPosition2.x,
                                secondPosition2.y,
                                normalVerticalL2Y,
                                -normalVerticalL2X,

                                secondPosition2.x,
                                secondPosition2.y,
                                -normalVerticalL2Y,
                                normalVerticalL2X,

                                secondPosition2.x,
                                secondPosition2.y,
                                normalVerticalL1X,
                                normalVerticalL1Y,

                                thirdPosition2.x,
                                thirdPosition2.y,
                                -normalVerticalL2Y,
                                normalVerticalL2X,

                                secondPosition2.x,
                                secondPosition2.y,
                                -normalVerticalL2Y,
                                normalVerticalL2X,

                                secondPosition2.x,
                                secondPosition2.y,
                                normalVerticalL2Y,
                                -normalVerticalL2X,

                                thirdPosition2.x,
                                thirdPosition2.y,
                                -normalVerticalL2Y,
                                normalVerticalL2X,

                                secondPosition2.x,
                                secondPosition2.y,
                                normalVerticalL2Y,
                                -normalVerticalL2X,

                                thirdPosition2.x,
                                thirdPosition2.y,
                                normalVerticalL2Y,
                                -normalVerticalL2X
                            )

                            // Placed after the 396 fan floats, which fills the array to 432.
                            System.arraycopy(baseElement, 0, it, lineCountIndex, baseElement.size)
                        }

                        // Joint data is appended to the main array in key order.
                        System.arraycopy(
                            lineArray,
                            0,
                            floatArray,
                            floatArrayElementIndex,
                            lineArray.size
                        )
                        floatArrayElementIndex += lineArray.size

                        // After the joint handled at the last key, a round end cap is added at the
                        // last point.
                        if (colorKey == polyline.position.size() - 1) {
                            // make last cap(round)
                            if (polyline.capType == KNLineCapType.KNLineCapType_Round) {
                                // End cap: 16 slices on the last point using (L2y, -L2x), the
                                // slice's (sin, -cos) and (-L2y, L2x).
                                for (arrayElementIndex in 1..16) {
                                    // triangleFan
                                    val radian =
                                        Math.PI * 2.0f / 16 * arrayElementIndex
                                    val sinFloat = sin(radian).toFloat()
                                    val cosFloat = cos(radian).toFloat()

                                    floatArray[floatArrayElementIndex] = thirdPosition2.x
                                    floatArray[floatArrayElementIndex + 1] = thirdPosition2.y
                                    floatArray[floatArrayElementIndex + 2] = normalVerticalL2Y
                                    floatArray[floatArrayElementIndex + 3] = -normalVerticalL2X
                                    floatArray[floatArrayElementIndex + 4] = thirdPosition2.x
                                    floatArray[floatArrayElementIndex + 5] = thirdPosition2.y
                                    floatArray[floatArrayElementIndex + 6] = sinFloat
                                    floatArray[floatArrayElementIndex + 7] = -cosFloat
                                    floatArray[floatArrayElementIndex + 8] = thirdPosition2.x
                                    floatArray[floatArrayElementIndex + 9] = thirdPosition2.y
                                    floatArray[floatArrayElementIndex + 10] = -normalVerticalL2Y
                                    floatArray[floatArrayElementIndex + 11] = normalVerticalL2X

                                    floatArrayElementIndex += 12
                                }
                            }
                        }

                        // inner line vtx r, g, b 값을 반영하기 시작하는 좌표의 인덱스를 polyline.bufferPos 값으로 맞춘다.
                        if (polyline.colorMap.containsKey(colorKey + 1)) {
                            // When colorKey + 1 is a colorMap key, every vertex written since
                            // bufferPos / 3 takes that colour, except the first three, which take
                            // arrowTexCoord. For one run of 3 round-capped points, colorMap holds
                            // key 3, so at colorKey 2 vertices 54 to 209 are coloured.
                            val end = floatArrayElementIndex / 4
                            val startIndex = polyline.bufferPos / 3
                            for (index in startIndex until end) {
                                polyline.colorMap.get(colorKey + 1)?.let { colorHexArrayValue ->
                                    if (index < startIndex + 3) {
                                        // 처음 3개 좌표는 이전 구간 색상을 사용한다.
                                        innerLineVtx[polyline.bufferPos] = arrowTexCoord[0]
                                        innerLineVtx[polyline.bufferPos + 1] = arrowTexCoord[1]
                                        innerLineVtx[polyline.bufferPos + 2] = arrowTexCoord[2]
                                    } else {
                                        innerLineVtx[polyline.bufferPos] = colorHexArrayValue[0]
                                        innerLineVtx[polyline.bufferPos + 1] = colorHexArrayValue[1]
                                        innerLineVtx[polyline.bufferPos + 2] = colorHexArrayValue[2]
                                    }
                                    // r, g, b 3칸
                                    polyline.bufferPos += 3
                                }
                            }
                            polyline.colorMap.get(colorKey + 1)?.let { arrowTexCoord = it }
                        }
                    }
                } else if (polyline.position.size() == 2 && polyline.capType == KNLineCapType.KNLineCapType_Round) {
                    // make last cap(round)
                    for (arrayElementIndex in 1..16) {
                        // Two-point round line: the end cap sits on point 1 and is oriented by the
                        // first-segment direction; a two-point flat line gets nothing more.
                        val radian =
                            Math.PI * 2.0f / 16 * (arrayElementIndex)
                        val positionIndex = polyline.position.size() - 1
                        val sinFloat = sin(radian).toFloat()
                        val cosFloat = cos(radian).toFloat()
                        val value = polyline.position[positionIndex]

                        floatArray[floatArrayElementIndex] = value.x
                        floatArray[floatArrayElementIndex + 1] = value.y
                        floatArray[floatArrayElementIndex + 2] = extendVecY
                        floatArray[floatArrayElementIndex + 3] = -extendVecX
                        floatArray[floatArrayElementIndex + 4] = value.x
                        floatArray[floatArrayElementIndex + 5] = value.y
                        floatArray[floatArrayElementIndex + 6] = sinFloat
                        floatArray[floatArrayElementIndex + 7] = -cosFloat
                        floatArray[floatArrayElementIndex + 8] = value.x
                        floatArray[floatArrayElementIndex + 9] = value.y
                        floatArray[floatArrayElementIndex + 10] = -extendVecY
                        floatArray[floatArrayElementIndex + 11] = extendVecX

                        floatArrayElementIndex += 12
                    }
                    // The end cap takes the colour of the first run, like the rest of the line.
                    for (index in polyline.bufferPos / 3 until floatArrayElementIndex / 4) {
                        innerLineVtx[polyline.bufferPos] = arrowTexCoord[0]
                        innerLineVtx[polyline.bufferPos + 1] = arrowTexCoord[1]
                        innerLineVtx[polyline.bufferPos + 2] = arrowTexCoord[2]
                        polyline.bufferPos += 3
                    }
                }
            } catch (e: Exception) {
                // A failure is only logged; the partly written array is still returned and hashed
                // below.
                e.printStackTrace()
            }

            // innerVtxKey hashes the array's content hash together with id as it stood before this
            // rebuild, because the caller replaces id only after this returns.
            polyline.innerVtxKey = floatArray.contentHashCode().toString().plus("_").plus(polyline.id).intern().hashCode()
            // r, g, b per vertex, in the same vertex order as the returned array.
            polyline.lineColorVtx = innerLineVtx
            // Combines innerVtxKey, the colour array's content hash and id, so a change to either
            // the geometry or the colours normally yields a new key.
            polyline.innerColorVtxKey = (polyline.innerVtxKey.toString()
                .plus("_").plus(polyline.lineColorVtx.contentHashCode()).plus("_")
                .plus(polyline.innerVtxKey).plus("_").plus(polyline.id))
                .intern().hashCode()

            // The caller hashes this array into the new id.
            return floatArray
        }
    }
}
