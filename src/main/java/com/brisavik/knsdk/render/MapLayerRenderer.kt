/*
 * Draws the polygon layers of the visible map tiles with OpenGL ES 2.0 and builds white circle
 * markers when the renderer is created. onDraw walks the tile list in order and, for each part of
 * each tile's geometry, uploads its vertices and draws a filled body, side walls when the camera
 * is tilted and an outline. The shader locations kept in the fields and the buffer-name arrays
 * owned by frameClock are shared by these steps. GL state changed for the draw is restored at the
 * end of onDraw, and the two release methods delete buffer names from frameClock.
 */
package com.brisavik.knsdk.render

import android.content.Context
import android.opengl.GLES20
import android.opengl.Matrix
import com.brisavik.knsdk.KNBaseSDK
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.dimension.DimensionConverter
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.knmapstyler.style.styleattr.KNDimensionType
import com.brisavik.knsdk.map.uicustomsupport.KNMapPolyCircle
import com.brisavik.knsdk.map.uicustomsupport.base.LineStyleInfo
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.style.MapStyle
import com.brisavik.knsdk.styleattr.PolygonStyle
import com.brisavik.knsdk.DbSyncCallback
import kotlin.math.max

/*
 * Renderer that draws the polygon layers of the map tiles and holds the circle markers
 * placed at the first and last points of a route.
 */
class MapLayerRenderer(
        styler: MapStyle,
        subStyler: MapStyle?,
        renderAction: Int,
        aContext: Context,
        scale: Float,
        kndipUtils: DipConverter
) : MapRenderer(styler, subStyler, renderAction, aContext, scale, kndipUtils) {

    /**
     * Shader locations start at 0. Of these, widthAttribLocation, useTextureUniform and
     * alphaUniformLocation are used by onDraw.
     */
    @JvmField
    var layerPositionHandle: Int = 0

    @JvmField
    var layerColorHandle: Int = 0

    @JvmField
    var widthAttribLocation: Int = 0

    @JvmField
    var layerMatrixHandle: Int = 0

    @JvmField
    var layerTextureHandle: Int = 0

    @JvmField
    var layerSamplerHandle: Int = 0

    @JvmField
    var alphaUniformLocation: Int = 0

    @JvmField
    var layerOffsetHandle: Int = 0

    @JvmField
    var layerScaleHandle: Int = 0

    @JvmField
    var useTextureUniform: Int = 0

    @JvmField
    var layerZoomHandle: Int = 0

    @JvmField
    var layerTiltHandle: Int = 0

    @JvmField
    var layerCenterHandle: Int = 0

    @JvmField
    var layerSizeHandle: Int = 0

    @JvmField
    var layerTimeHandle: Int = 0

    @JvmField
    var layerDepthHandle: Int = 0

    @JvmField
    val vertexBuffers = ArrayList<FloatArray>(4)

    /**
     * Filled by init in a fixed order: first border, first, last border, last.
     */
    @JvmField
    val circleObjects = ArrayList<KNMapPolyCircle>(4)

    /**
     * Each circle takes its sizes from the first stroke-width pair: line width and border radius
     * are half of its first value, and the inner radius also subtracts twice its second value. For
     * a pair (12, 2) the border radius is 6 and the inner radius is 6 - 4 = 2. Ids are the hash
     * codes of the interned names.
     */
    init {
        circleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = strokeWidthPairs().first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.centerPoint(),
                        strokeWidthPairs().first().first.toFloat() / 2.0f,
                        "first_circle_border".intern().hashCode()
                )
        )
        circleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = strokeWidthPairs().first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.centerPoint(),
                        strokeWidthPairs().first().first.toFloat() / 2.0f -
                                strokeWidthPairs().first().second.toFloat() * 2.0f,
                        "first_circle".intern().hashCode()
                )
        )
        circleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = strokeWidthPairs().first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.centerPoint(),
                        strokeWidthPairs().first().first.toFloat() / 2.0f,
                        "last_circle_border".intern().hashCode()
                )
        )

        circleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = strokeWidthPairs().first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.centerPoint(),
                        strokeWidthPairs().first().first.toFloat() / 2.0f -
                                strokeWidthPairs().first().second.toFloat() * 2.0f,
                        "last_circle".intern().hashCode()
                )
        )

        // Builds the same four circles around tileRenderer.indoorCenterPoint() instead of the
        // outdoor centre point.
        val indoorCircleObjects = ArrayList<KNMapPolyCircle>(4)
        indoorCircleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = strokeWidthPairs().first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.indoorCenterPoint(),
                        strokeWidthPairs().first().first.toFloat() / 2.0f,
                        "indoor_first_circle_border".intern().hashCode()
                )
        )
        indoorCircleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = strokeWidthPairs().first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.indoorCenterPoint(),
                        strokeWidthPairs().first().first.toFloat() / 2.0f -
                                strokeWidthPairs().first().second.toFloat() * 2.0f,
                        "indoor_first_circle".intern().hashCode()
                )
        )

        indoorCircleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = strokeWidthPairs().first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.indoorCenterPoint(),
                        strokeWidthPairs().first().first.toFloat() / 2.0f,
                        "indoor_last_circle_border".intern().hashCode()
                )
        )

        indoorCircleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = strokeWidthPairs().first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.indoorCenterPoint(),
                        strokeWidthPairs().first().first.toFloat() / 2.0f -
                                strokeWidthPairs().first().second.toFloat() * 2.0f,
                        "indoor_last_circle".intern().hashCode()
                )
        )
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the circles above
     * are built before startPoint and endPoint are assigned.
     */
    @JvmField
    var startPoint: FloatPoint = FloatPoint(0.0f, 0.0f)

    @JvmField
    var endPoint: FloatPoint = FloatPoint(0.0f, 0.0f)

    /**
     * Deletes only the fill and stroke buffer names, a subset of what prepareRoute deletes.
     */
    override fun onEnterForeground() {
        GLES20.glDeleteBuffers(frameClock.fillBuffers.size, frameClock.fillBuffers, 0)
        GLES20.glDeleteBuffers(frameClock.strokeBuffers.size, frameClock.strokeBuffers, 0)
    }

    // Releases every GL buffer held by the frame clock.
    override fun prepareRoute() {
        // glDeleteBuffers(n, array, offset) frees n names starting at offset, so the array must
        // hold at least offset + n entries. Here lineBuffersA needs 3084 entries, and Android's
        // binding throws IllegalArgumentException when it is shorter.
        GLES20.glDeleteBuffers(1028, frameClock.lineBuffersA, 0)
        GLES20.glDeleteBuffers(2056, frameClock.lineBuffersA, 1028)

        GLES20.glDeleteBuffers(1028, frameClock.lineBuffersB, 0)
        GLES20.glDeleteBuffers(2056, frameClock.lineBuffersB, 1028)
        GLES20.glDeleteBuffers(frameClock.pointBuffers.size, frameClock.pointBuffers, 0)
        GLES20.glDeleteBuffers(frameClock.arrowBuffers.size, frameClock.arrowBuffers, 0)

        // The second range needs textBuffersA to hold at least 1028 + 4112 = 5140 entries.
        GLES20.glDeleteBuffers(1028, frameClock.textBuffersA, 0)
        GLES20.glDeleteBuffers(4112, frameClock.textBuffersA, 1028)

        // The two calls cover entries 0 to 511 of textBuffersB in two blocks of 256. The
        // glyphBuffersB pair below does the same.
        GLES20.glDeleteBuffers(256, frameClock.textBuffersB, 0)
        GLES20.glDeleteBuffers(256, frameClock.textBuffersB, 256)
        GLES20.glDeleteBuffers(frameClock.glyphBuffers.size, frameClock.glyphBuffers, 0)
        GLES20.glDeleteBuffers(256, frameClock.glyphBuffersB, 0)
        GLES20.glDeleteBuffers(256, frameClock.glyphBuffersB, 256)
        GLES20.glDeleteBuffers(frameClock.fillBuffers.size, frameClock.fillBuffers, 0)
        GLES20.glDeleteBuffers(frameClock.dashBuffers.size, frameClock.dashBuffers, 0)
        GLES20.glDeleteBuffers(frameClock.indoorPairBuffers.size, frameClock.indoorPairBuffers, 0)
        GLES20.glDeleteBuffers(frameClock.strokeBuffers.size, frameClock.strokeBuffers, 0)

        GLES20.glDeleteBuffers(frameClock.labelBuffers.size, frameClock.labelBuffers, 0)

        GLES20.glDeleteBuffers(frameClock.circleBuffers.size, frameClock.circleBuffers, 0)
        GLES20.glDeleteBuffers(frameClock.carBuffers.size, frameClock.carBuffers, 0)
        GLES20.glDeleteBuffers(frameClock.shadowBuffers.size, frameClock.shadowBuffers, 0)
        GLES20.glDeleteBuffers(frameClock.iconBuffers.size, frameClock.iconBuffers, 0)
    }

    // Draws the fill, extrusion and outline of every polygon layer in the visible tiles.
    override fun onDraw() {
        // With no tiles, no cameraState2 or a projection matrix of at most one element, nothing is
        // drawn and the updatePending step at the end is not reached either.
        if (this.tileArray.isNotEmpty() && this.cameraState2 != null && this.projectionMatrix.size > 1) {
            // Rebuilds the matrix from identity each frame, so translations never pile up. A null
            // MapSession.levelData throws here.
            Matrix.setIdentityM(this.projectionMatrix, 0)
            Matrix.translateM(
                this.projectionMatrix,
                0,
                MapSession.levelData!!.bounds.centerX(),
                MapSession.levelData!!.bounds.centerY(),
                0.0f
            )
            // Sends the matrix to the location held in displayMode.
            GLES20.glUniformMatrix4fv(this.displayMode, 1, false, this.projectionMatrix, 0)
            // In three-dimensional building mode the value grows with pitch: a pitch of 25 gives
            // 0.5. In other modes it is 0.
            GLES20.glUniform1f(
                this.indoorMode,
                if (KNSDK.buildingMode === KNBaseSDK.BuildingMode.THREE_DIMENSION) cameraState.pitch / 50.0f else 0.0f
            )
            // Depth testing is only turned on for a tilted camera in 3D mode. It is turned off
            // again after the tile loop.
            if (cameraState.pitch > 0.0f && KNSDK.buildingMode === KNBaseSDK.BuildingMode.THREE_DIMENSION) {
                GLES20.glEnable(GLES20.GL_DEPTH_TEST)
            }
            GLES20.glColorMask(true, true, true, true)
            // Texturing is on and alpha is 0.6 for all polygons drawn in this loop. Both are reset
            // after the loop.
            GLES20.glUniform1i(this.useTextureUniform, 1)
            GLES20.glUniform1f(alphaUniformLocation, 0.6f)
            // Tiles are drawn in list order. Drawing stops after index layerIndex: with layerIndex
            // 2 only tiles 0 to 2 are drawn. It also stops as soon as rangeEnd exceeds rangeLimit.
            for ((index, t) in this.tileArray.withIndex()) {
                if (this.layerIndex < index || this.rangeEnd > this.rangeLimit) {
                    break
                }
                // A tile that is not a DbSyncCallback, or whose chosen style is not a
                // PolygonStyle, is skipped. highlightAttr is used while cameraMoving is set, and
                // normalAttr otherwise.
                val dbSync = (t as? DbSyncCallback)
                val polygonStyle = dbSync?.boundsInfo?.run {
                    if (cameraMoving) highlightAttr else normalAttr
                }?.let { it as? PolygonStyle }
                if (dbSync != null && polygonStyle != null) {
                    val geometryParts = dbSync.geometryParts
                    if (geometryParts != null) {
                        for (geometryInfo in geometryParts) {
                            val actualVertexArray = geometryInfo.fillVertices
                            // A part with null or empty fill vertices ends the loop for this tile,
                            // so the later parts of the same tile are not drawn.
                            if (actualVertexArray == null || actualVertexArray.isEmpty()) {
                                break
                            }
                            val bufferName = geometryInfo.bufferName
                            // 34962 is the OpenGL array-buffer target, and the vertices go into
                            // slot 0 of frameClock.textBuffersA.
                            uploadBytes(
                                carShader,
                                bufferName,
                                0,
                                frameClock.textBuffersA,
                                34962,
                                actualVertexArray,
                                0L
                            )
                            // 5126 is GL_FLOAT. The stride is in bytes, four per float, so a
                            // vertexStride of 5 gives 20 bytes.
                            GLES20.glVertexAttribPointer(this.columnCount, this.positionSize, 5126, false, this.vertexStride * 4, 0)
                            GLES20.glVertexAttrib4fv(this.layerCount, polygonStyle.fillColor, 0)
                            // With the width array disabled, every fill vertex reads the constant
                            // width 1.0 set on the next line.
                            GLES20.glDisableVertexAttribArray(this.widthAttribLocation)
                            GLES20.glVertexAttrib1f(this.widthAttribLocation, 1.0f)
                            val actualFillIndexArray = geometryInfo.fillIndices
                            if (actualFillIndexArray != null) {
                                // Each index counts as two array entries, so 12 entries give 6
                                // indices. At least 3 indices, one triangle, are needed to draw.
                                val actualFillIndexLength = actualFillIndexArray.size shr 1
                                if (actualFillIndexLength >= 3) {
                                    uploadBytes(
                                        carShader,
                                        geometryInfo.fillIndicesName,
                                        1,
                                        frameClock.textBuffersA,
                                        34963,
                                        actualFillIndexArray,
                                        0L
                                    )
                                    // Mode 4 draws triangles from 16-bit indices (5123, the same
                                    // type as GL_UNSIGNED_SHORT below).
                                    GLES20.glDrawElements(4, actualFillIndexLength, 5123, 0)
                                    frameClock.unbind()
                                }
                            }
                            // Side walls are only drawn when the camera is tilted. Their
                            // per-vertex width comes from the vertex buffer instead of the
                            // constant.
                            if (this.cameraState.pitch > 0.0f) {
                                val actualStrokeIndexArray = geometryInfo.strokeIndices
                                if (actualStrokeIndexArray != null) {
                                    val actualStrokeIndexLength = actualStrokeIndexArray.size shr 1
                                    if (actualStrokeIndexLength >= 3) {
                                        uploadBytes(
                                            carShader,
                                            geometryInfo.strokeIndicesName,
                                            2,
                                            frameClock.textBuffersA,
                                            34963,
                                            actualStrokeIndexArray,
                                            0L
                                        )
                                        GLES20.glEnableVertexAttribArray(this.widthAttribLocation)
                                        // Width values start positionSize floats into each vertex
                                        // and are texCoordSize floats long, using the same stride
                                        // as the positions.
                                        GLES20.glVertexAttribPointer(widthAttribLocation, texCoordSize, GLES20.GL_FLOAT, false, this.vertexStride * 4, this.positionSize * 4)
                                        GLES20.glDrawElements(4, actualStrokeIndexLength, GLES20.GL_UNSIGNED_SHORT, 0)
                                        frameClock.unbind()
                                    }
                                }
                            }
                            // The test reduces to zoom <= 3 or pitch <= 5: at zoom 10 with pitch
                            // 30 no outline is drawn, and at zoom 10 with pitch 4 one is.
                            if (this.cameraState.zoom <= 3.0f || this.cameraState.zoom > 3.0f && this.cameraState.pitch <= 5.0f) {
                                val actualLineIndexArray = geometryInfo.lineIndices
                                if (actualLineIndexArray != null) {
                                    val actualLineIndexLength = actualLineIndexArray.size shr 1
                                    // Outlines need at least two indices, one segment. They reuse
                                    // slot 2 of the buffer names, the same slot used for the side
                                    // walls.
                                    if (actualLineIndexLength >= 2) {
                                        uploadBytes(
                                            this.carShader,
                                            geometryInfo.lineIndicesName,
                                            2,
                                            frameClock.textBuffersA,
                                            34963,
                                            actualLineIndexArray,
                                            0L
                                        )
                                        // A METER width is divided by mapScale before converting
                                        // to pixels, and any other type is treated as dip. Either
                                        // way the result is never below minLineWidth, so a
                                        // computed 0.4 px with a minimum of 1 gives 1.
                                        GLES20.glLineWidth(if (polygonStyle.widthType == KNDimensionType.METER) {
                                            max(DimensionConverter.meterToPixel(polygonStyle.width / this.mapScale), this.minLineWidth)
                                        } else {
                                            max(DimensionConverter.dipToPixel(polygonStyle.width), this.minLineWidth)
                                        }
                                        )
                                        GLES20.glDisableVertexAttribArray(this.widthAttribLocation)
                                        GLES20.glVertexAttrib4fv(this.layerCount, polygonStyle.lineColor, 0)
                                        // Mode 1 draws separate line segments in lineColor, and
                                        // the width attribute goes back to its constant value.
                                        GLES20.glDrawElements(1, actualLineIndexLength, 5123, 0)
                                        frameClock.unbind()
                                    }
                                }
                            }
                            // Unbinds the array and element buffers, so the next part or the next
                            // renderer never draws from this part's buffers.
                            GLES20.glBindBuffer(34962, 0)
                            GLES20.glBindBuffer(34963, 0)
                        }
                    }
                }
            }
            // Restores the state that the tile loop changed: width array, texturing, depth test
            // and the indoorMode value.
            GLES20.glDisableVertexAttribArray(this.widthAttribLocation)
            GLES20.glUniform1i(this.useTextureUniform, 0)
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            GLES20.glUniform1f(this.indoorMode, 0.0f)
            // A null visibleFlags counts as -1 and is left alone. Otherwise it is emptied once it
            // holds more than 500 entries.
            if ((this.visibleFlags?.size() ?: -1) > 500) {
                this.visibleFlags?.clear()
            }
            // A pending update is sent once with the value 960 and then cleared, so the next frame
            // does not send it again.
            if (this.updatePending) {
                this.renderUpdateCommand?.onUpdateRenderer(960)
                this.updatePending = false
            }
        }
    }

}
