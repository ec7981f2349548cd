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
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.knmapstyler.style.styleattr.KNDimensionType
import com.brisavik.knsdk.map.uicustomsupport.KNMapPolyCircle
import com.brisavik.knsdk.map.uicustomsupport.base.LineStyleInfo
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.style.MapStyle
import com.brisavik.knsdk.styleattr.PolygonStyle
import kotlin.math.max
import com.brisavik.knsdk.label.FetchFlaggedListRequest
import com.brisavik.knsdk.label.ResourceCache
import com.brisavik.knsdk.layer.DbLayerData
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSimpleText
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.style.LineStyle
import com.brisavik.knsdk.KNPOISize
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.atlas.BitmapAtlas
import com.brisavik.knsdk.cache.Texture
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.overlays.SymbolObject
import com.brisavik.knsdk.style.PointStyle
import com.brisavik.knsdk.label.TextTextureBuilder
import com.brisavik.knsdk.label.textureKey
import com.brisavik.knsdk.label.hasLabel
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.overlays.MapText
import com.brisavik.knsdk.styleattr.ParkingStyle2
import android.graphics.Bitmap
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.gl.BufferCache
import com.brisavik.knsdk.map.KNMapManager
import com.brisavik.knsdk.map.knmaprenderer.MoveAnimationPoint
import com.brisavik.knsdk.map.uicustomsupport.idl.KNMapMarkerSeal
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCustomObject
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import java.nio.FloatBuffer
import android.opengl.GLSurfaceView
import com.brisavik.knsdk.mesh.CachedMesh2
import com.brisavik.knsdk.styleattr.TextStyle2
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSegmentPolyline
import com.brisavik.knsdk.R
import com.brisavik.knsdk.label.RouteArrowLayer
import com.brisavik.knsdk.label.fetchFlaggedListRequest
import com.brisavik.knsdk.label.ShaderCompiler
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlinx.coroutines.runBlocking
import com.brisavik.knsdk.actor.ColorParser
import com.brisavik.knsdk.GroundItem
import com.brisavik.knsdk.mapobject.ParkingAreaObject
import com.brisavik.knsdk.styleattr.ParkingStyle
import java.util.ArrayList
import kotlin.math.min
import android.util.SparseArray
import com.brisavik.knsdk.gl.BufferCacheEntry
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.nio.Buffer
import java.util.Arrays
import com.brisavik.knsdk.common.util.ColorType
import com.brisavik.knsdk.common.util.DrawLineType
import java.nio.IntBuffer
import java.nio.ShortBuffer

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
     * Vertex layout of the polygon layer parts: positionSize position floats, then texCoordSize
     * extrusion floats; vertexStride floats a vertex.
     */
    var positionSize: Int = 3

    var texCoordSize: Int = 2

    var vertexStride: Int = 5

    /** onDraw stops its tile loop once rangeEnd passes rangeLimit. */
    var rangeEnd: Int = 0

    var rangeLimit: Int = Int.MAX_VALUE

    /** Colour of the ground layer (id 1) without its own colour: first while still, second while the camera moves. */
    var gradientColors: Pair<FloatArray, FloatArray> = Pair(backgroundColor2, backgroundColor2)

    /** Ground tiles are drawn up to this zoom. */
    var maxZoomLevel: Float = Float.MAX_VALUE

    /** High-contrast labels: drawn opaque and with a wider outline. */
    var isHighContrast: Boolean = false

    /**
     * Shader locations start at 0. Of these, widthAttribLocation, useTextureUniform and
     * alphaUniformLocation are used by onDraw.
     */
    @JvmField
    var layerPositionHandle: Int = 0

    @JvmField
    var layerColorHandle: Int = 0

    /**
     * Location of the "ScaleColor" attribute; its array stays disabled, so the shader reads the
     * constant 1.0 set with glVertexAttrib1f.
     */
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

    // OpenGL handles and cached geometry.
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

    /**
     * Scratch vertex arrays passed to updateToInLinePatternArrow when the direction-arrow pattern
     * is drawn on a segment polyline.
     */
    @JvmField
    val vertexBuffers: ArrayList<FloatArray> = ArrayList(4)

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
                                width = routeLineWidths.first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.mainCenter,
                        routeLineWidths.first().first.toFloat() / 2.0f,
                        "first_circle_border".intern().hashCode()
                )
        )
        circleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = routeLineWidths.first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.mainCenter,
                        routeLineWidths.first().first.toFloat() / 2.0f -
                                routeLineWidths.first().second.toFloat() * 2.0f,
                        "first_circle".intern().hashCode()
                )
        )
        circleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = routeLineWidths.first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.mainCenter,
                        routeLineWidths.first().first.toFloat() / 2.0f,
                        "last_circle_border".intern().hashCode()
                )
        )

        circleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = routeLineWidths.first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.mainCenter,
                        routeLineWidths.first().first.toFloat() / 2.0f -
                                routeLineWidths.first().second.toFloat() * 2.0f,
                        "last_circle".intern().hashCode()
                )
        )

        // Builds the same four circles around tileRenderer.indoorMainCenter instead of the
        // outdoor centre point.
        val indoorCircleObjects = ArrayList<KNMapPolyCircle>(4)
        indoorCircleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = routeLineWidths.first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.indoorMainCenter,
                        routeLineWidths.first().first.toFloat() / 2.0f,
                        "indoor_first_circle_border".intern().hashCode()
                )
        )
        indoorCircleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = routeLineWidths.first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.indoorMainCenter,
                        routeLineWidths.first().first.toFloat() / 2.0f -
                                routeLineWidths.first().second.toFloat() * 2.0f,
                        "indoor_first_circle".intern().hashCode()
                )
        )

        indoorCircleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = routeLineWidths.first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.indoorMainCenter,
                        routeLineWidths.first().first.toFloat() / 2.0f,
                        "indoor_last_circle_border".intern().hashCode()
                )
        )

        indoorCircleObjects.add(
                KNMapPolyCircle.initKNMapUserCircleObject(
                        LineStyleInfo(
                                "ffffff",
                                width = routeLineWidths.first().first.toFloat() / 2.0f
                        ),
                        tileRenderer.indoorMainCenter,
                        routeLineWidths.first().first.toFloat() / 2.0f -
                                routeLineWidths.first().second.toFloat() * 2.0f,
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
        // With no tiles, no mapController or a projection matrix of at most one element, nothing is
        // drawn and the updatePending step at the end is not reached either.
        if (this.tileArray.isNotEmpty() && this.mapController != null && this.projectionMatrix.size > 1) {
            // Rebuilds the matrix from identity each frame, so translations never pile up. A null
            // MapSession.levelData throws here.
            Matrix.setIdentityM(this.projectionMatrix, 0)
            Matrix.translateM(
                this.projectionMatrix,
                0,
                MapSession.levelData!!.bounds.centerX().toFloat(),
                MapSession.levelData!!.bounds.centerY().toFloat(),
                0.0f
            )
            // Sends the matrix to the location held in displayMode.
            GLES20.glUniformMatrix4fv(this.displayMode, 1, false, this.projectionMatrix, 0)
            // In three-dimensional building mode the value grows with pitch: a pitch of 25 gives
            // 0.5. In other modes it is 0.
            GLES20.glUniform1f(
                this.indoorMode,
                if (KNSDK.buildingMode === KNBaseSDK.BuildingMode.THREE_DIMENSION) cameraState.tilt / 50.0f else 0.0f
            )
            // Depth testing is only turned on for a tilted camera in 3D mode. It is turned off
            // again after the tile loop.
            if (cameraState.tilt > 0.0f && KNSDK.buildingMode === KNBaseSDK.BuildingMode.THREE_DIMENSION) {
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
                // A tile that is not a DbLayerData, or whose chosen style is not a
                // PolygonStyle, is skipped. secondaryAttr is used while cameraMoving is set, and
                // primaryAttr otherwise.
                val dbSync = (t as? DbLayerData)
                val polygonStyle = dbSync?.bounds?.run {
                    if (cameraMoving) secondaryAttr else primaryAttr
                }?.let { it as? PolygonStyle }
                if (dbSync != null && polygonStyle != null) {
                    val geometryParts = dbSync.parts
                    if (geometryParts != null) {
                        for (geometryInfo in geometryParts) {
                            val actualVertexArray = geometryInfo.vertexBytes
                            // A part with null or empty fill vertices ends the loop for this tile,
                            // so the later parts of the same tile are not drawn.
                            if (actualVertexArray == null || actualVertexArray.isEmpty()) {
                                break
                            }
                            val bufferName = geometryInfo.vertexKey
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
                            val actualFillIndexArray = geometryInfo.indexBytes
                            if (actualFillIndexArray != null) {
                                // Each index counts as two array entries, so 12 entries give 6
                                // indices. At least 3 indices, one triangle, are needed to draw.
                                val actualFillIndexLength = actualFillIndexArray.size shr 1
                                if (actualFillIndexLength >= 3) {
                                    uploadBytes(
                                        carShader,
                                        geometryInfo.indexKey,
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
                            if (this.cameraState.tilt > 0.0f) {
                                val actualStrokeIndexArray = geometryInfo.strokeIndexBytes
                                if (actualStrokeIndexArray != null) {
                                    val actualStrokeIndexLength = actualStrokeIndexArray.size shr 1
                                    if (actualStrokeIndexLength >= 3) {
                                        uploadBytes(
                                            carShader,
                                            geometryInfo.strokeIndexKey,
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
                            if (this.cameraState.zoom <= 3.0f || this.cameraState.zoom > 3.0f && this.cameraState.tilt <= 5.0f) {
                                val actualLineIndexArray = geometryInfo.outlineIndexBytes
                                if (actualLineIndexArray != null) {
                                    val actualLineIndexLength = actualLineIndexArray.size shr 1
                                    // Outlines need at least two indices, one segment. They reuse
                                    // slot 2 of the buffer names, the same slot used for the side
                                    // walls.
                                    if (actualLineIndexLength >= 2) {
                                        uploadBytes(
                                            this.carShader,
                                            geometryInfo.outlineIndexKey,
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
                                            max(FetchFlaggedListRequest.metersToPixels(polygonStyle.outlineWidth / this.mapScale), this.minLineWidth)
                                        } else {
                                            max(FetchFlaggedListRequest.dipToPixels(polygonStyle.outlineWidth), this.minLineWidth)
                                        }
                                        )
                                        GLES20.glDisableVertexAttribArray(this.widthAttribLocation)
                                        GLES20.glVertexAttrib4fv(this.layerCount, polygonStyle.outlineColor, 0)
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
            if (redrawPending.get()) {
                this.renderUpdateCommand?.onUpdateRenderer(960)
                redrawPending.set(false)
            }
        }
    }

    /*
     * Draws map geometry and overlay objects with OpenGL ES 2.0 from state held by the base renderer.
     * The method named onResume runs the tile pass. It walks the cached layers in order, drawing flat
     * line and polygon layers without depth testing and building layers with depth and texture mode
     * on, and it switches GL state only when the layer kind changes. The method named releaseResources
     * draws pending ground polygons, then screen-anchored text labels. Both methods reset the
     * attributes, uniforms and buffer bindings they changed so later passes start from a known state.
     */

	/**
	 * Shader uniform location switched to 1 while labels draw and back to 0 afterwards. Its value
	 * is assigned outside this class.
	 */
	@JvmField
	var modeUniform: Int = 0

    /**
     * Location of an int uniform that is set to 1 for the whole overlay pass and back to 0 at its
     * end; it stays 0 unless assigned elsewhere.
     */
    var arrowEnabledUniformLocation: Int = 0

    override fun onResume() {
        // Draws one line layer part by part, uploading each part's vertices under its vertexKey so
        // the cache can reuse the GL buffer. The style is secondaryStyle while the camera moves
        // and primaryStyle otherwise.
        fun drawLinePolygons(dbParts: DbLayerData) {
            val style = if (cameraMoving) dbParts.bounds?.secondaryAttr else dbParts.bounds?.primaryAttr

            // A missing boundsInfo, a missing style or a non-line style draws nothing for this
            // layer.
            if (style !is LineStyle) return

            for (part in dbParts.parts ?: return) {
                // Parts with no vertex bytes, or an empty array, are skipped without ending the
                // loop.
                val vertexData = part.vertexBytes ?: continue
                if (vertexData.isEmpty()) continue

                uploadBytes(iconShader, part.vertexKey, 0, frameClock.lineHandles, GLES20.GL_ARRAY_BUFFER, vertexData, -1L)

                // Each vertex is two tightly packed floats, an x,y pair.
                GLES20.glVertexAttribPointer(columnCount, 2, GLES20.GL_FLOAT, false, 0, 0)

                // Meter widths are divided by scaleFactor before conversion, dip widths are
                // converted directly, and either result is raised to at least anchorX pixels.
                val lineWidth = if (style.widthType == KNDimensionType.METER) {
                    FetchFlaggedListRequest.metersToPixels(style.width / scaleFactor).coerceAtLeast(anchorX)
                } else {
                    FetchFlaggedListRequest.dipToPixels(style.width).coerceAtLeast(anchorX)
                }

                // The outline is drawn before the line itself, so the narrower main line covers
                // its centre.
                if (style.hasOutline) {
                    // Outline width is the line width plus the outline amount: with a 6 px line
                    // and a 3 px outline amount, the outline is 9 px wide and shows 1.5 px on each
                    // side.
                    val outlineWidth = lineWidth + if (style.outlineType == KNDimensionType.METER) {
                        FetchFlaggedListRequest.metersToPixels(style.outlineWidth / scaleFactor)
                    } else {
                        FetchFlaggedListRequest.dipToPixels(style.outlineWidth)
                    }
                    val clampedWidth = outlineWidth.coerceAtLeast(anchorX)

                    part.outlineIndexBytes?.let { outlineIndices ->
                        val indexCount = outlineIndices.size shr 1
                        if (indexCount >= 2) {
                            GLES20.glLineWidth(clampedWidth)
                            GLES20.glVertexAttrib4fv(layerCount, style.outlineColor, 0)

                            uploadBytes(
                                iconShader,
                                part.outlineIndexKey,
                                2,
                                frameClock.lineHandles,
                                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                                outlineIndices,
                                -1L,
                            )

                            GLES20.glDrawElements(GLES20.GL_LINES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0)
                            frameClock.unbind()
                        }
                    }
                }

                GLES20.glLineWidth(lineWidth)
                GLES20.glVertexAttrib4fv(layerCount, style.color, 0)
                // The main line is unindexed. Each vertex takes 8 bytes, so 64 bytes give 8
                // vertices drawn as 4 separate segments.
                GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertexData.size shr 3)
                // Unbinds the vertex buffer so the next part or pass does not read this part's
                // data.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
            }
        }

        // Draws one polygon layer's fills and optional outlines. boundsInfo must be non-null and
        // the chosen style must be a PolygonStyle, otherwise the !! or the cast throws.
        fun drawGroundPolygons(dbParts: DbLayerData) {
            val style = if (cameraMoving) dbParts.bounds!!.secondaryAttr else dbParts.bounds!!.primaryAttr
            val polygonStyle = style as PolygonStyle

            for (part in dbParts.parts ?: return) {
                val vertexData = part.vertexBytes ?: continue

                if (vertexData.isEmpty()) continue

                uploadBytes(carShadowTexture, part.vertexKey, 0, frameClock.polygonHandles, GLES20.GL_ARRAY_BUFFER, vertexData, -1L)

                GLES20.glVertexAttribPointer(columnCount, 2, GLES20.GL_FLOAT, false, 0, 0)

                // Layer id 1 takes its colour from renderer state rather than the style. A
                // negative colorIndex picks one of the gradientColors pair by camera motion;
                // otherwise backgroundColor2 is used.
                val polygonColor = if (dbParts.layerId == 1) {
                    if (dbParts.colorIndex < 0) {
                        if (cameraMoving) gradientColors.second else gradientColors.first
                    } else {
                        backgroundColor2
                    }
                } else {
                    polygonStyle.fillColor
                }

                GLES20.glVertexAttrib4fv(layerCount, polygonColor, 0)

                part.indexBytes?.let { indices ->
                    val indexCount = indices.size shr 1
                    // At least three indices are needed to form a triangle; with fewer, no fill is
                    // drawn but the outline step still runs.
                    if (indexCount >= 3) {
                        uploadBytes(
                            carShadowTexture,
                            part.indexKey,
                            1,
                            frameClock.polygonHandles,
                            GLES20.GL_ELEMENT_ARRAY_BUFFER,
                            indices,
                            -1L,
                        )
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0)
                        frameClock.unbind()
                    }
                }

                // Outline
                if (polygonStyle.hasOutline) {
                    // The outline width comes from the style's width field, converted by unit and
                    // raised to at least anchorX pixels.
                    val lineWidth = if (polygonStyle.widthType == KNDimensionType.METER) {
                        Math.max(FetchFlaggedListRequest.metersToPixels(polygonStyle.outlineWidth / scaleFactor), anchorX)
                    } else {
                        Math.max(FetchFlaggedListRequest.dipToPixelsAlt(polygonStyle.outlineWidth), anchorX)
                    }

                    part.outlineIndexBytes?.let { outlineIndices ->
                        val indexCount = outlineIndices.size shr 1
                        if (indexCount >= 2) {
                            GLES20.glLineWidth(lineWidth)
                            GLES20.glVertexAttrib4fv(layerCount, polygonStyle.outlineColor, 0)
                            uploadBytes(
                                carShadowTexture,
                                part.outlineIndexKey,
                                2,
                                frameClock.polygonHandles,
                                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                                outlineIndices,
                                -1L,
                            )
                            GLES20.glDrawElements(GLES20.GL_LINES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0)
                            frameClock.unbind()
                        }
                    }
                }

                // Both bindings are cleared per part because fill and outline each bind an element
                // buffer.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
            }
        }

        // The pass runs only when there are cached layers and mapController is set.
        if (tileCache.isNotEmpty()) {
            if (mapController != null) {
                // Resets the model matrix and moves it to the centre of the level bounds;
                // MapSession.levelData must be non-null here.
                Matrix.setIdentityM(projectionMatrix, 0)
                Matrix.translateM(
                    projectionMatrix,
                    0,
                    MapSession.levelData!!.bounds.centerX().toFloat(),
                    MapSession.levelData!!.bounds.centerY().toFloat(),
                    0.0F,
                )
                GLES20.glUniformMatrix4fv(displayMode, 1, false, projectionMatrix, 0)
                // Remembers the previous layer's kind so GL state changes only at flat/building
                // transitions. It starts as UNKNOWN, so the first layer always sets its state.
                var previousLayerType = GeometryLayerType.UNKNOWN

                for (request in tileCache) {
                    // Hard cast: a tileCache entry that is not DbLayerData throws here.
                    val dbRequest = request as DbLayerData
                    val currentLayerType = dbRequest.layerType

                    // Any type other than LINE or POLYGON, including BUILDING and UNKNOWN, takes
                    // the building branch.
                    when (currentLayerType) {
                        GeometryLayerType.LINE, GeometryLayerType.POLYGON -> {
                            // Flat layers after a building layer, or at the start, turn off depth
                            // testing, the width attribute and texturing.
                            if (previousLayerType == GeometryLayerType.BUILDING || previousLayerType == GeometryLayerType.UNKNOWN) {
                                GLES20.glDisable(GLES20.GL_DEPTH_TEST)
                                GLES20.glDisableVertexAttribArray(widthAttribLocation)
                                GLES20.glUniform1i(useTextureUniform, 0)
                            }

                            val dbCallback = request as? DbLayerData

                            if (dbCallback != null) {
                                // A layer draws only if selectedFlags exists, contains its layerId
                                // and maps it to true; a missing key or a null map hides it.
                                val isVisible = selectedFlags?.let { component ->
                                    component.indexOfKey(dbCallback.layerId) >= 0 && component.get(dbCallback.layerId)
                                } ?: false

                                if (isVisible) {
                                    when (dbCallback.layerType) {
                                        GeometryLayerType.POLYGON -> drawGroundPolygons(dbCallback)

                                        GeometryLayerType.LINE -> drawLinePolygons(dbCallback)

                                        else -> {}
                                    }
                                }
                            }
                        }

                        else -> {
                            // The building state is set whenever the previous layer was not a
                            // building, so a run of building layers sets it once.
                            if (previousLayerType != GeometryLayerType.BUILDING || previousLayerType == GeometryLayerType.UNKNOWN) {
                                // The building height is scaled by 1/50, so a height of 25 gives
                                // 0.5. A height of 0 sends 0 and leaves depth testing unchanged.
                                GLES20.glUniform1f(buildingScaleUniform, cameraState.tilt / 50.0F)
                                if (cameraState.tilt > 0.0F) {
                                    GLES20.glEnable(GLES20.GL_DEPTH_TEST)
                                }
                                // Building layers write all colour channels, use texture mode and
                                // draw at 0.6 alpha.
                                GLES20.glColorMask(true, true, true, true)
                                GLES20.glUniform1i(useTextureUniform, 1)
                                GLES20.glUniform1f(alphaUniformLocation, 0.6F)
                            }

                            val dbCallback = request as? DbLayerData

                            if (dbCallback != null) {
                                // Building layers are gated by visibleFlags, not by selectedFlags,
                                // using the same key-present-and-true rule.
                                val isVisible = visibleFlags?.let { component ->
                                    component.indexOfKey(dbCallback.layerId) >= 0 && component[dbCallback.layerId]
                                } ?: false

                                if (isVisible) {
                                    val style = if (cameraMoving) dbCallback.bounds?.secondaryAttr else dbCallback.bounds?.primaryAttr

                                    val polygonStyle = style as? PolygonStyle

                                    val dbParts = dbCallback.parts

                                    if (polygonStyle != null && dbParts != null) {
                                        for (part in dbParts) {
                                            val vertexData = part.vertexBytes
                                            // Here a missing or empty vertex array ends the loop
                                            // over this layer's remaining parts rather than
                                            // skipping just that part.
                                            if (vertexData == null || vertexData.isEmpty()) break

                                            uploadBytes(
                                                carShader,
                                                part.vertexKey,
                                                0,
                                                frameClock.otherHandles,
                                                GLES20.GL_ARRAY_BUFFER,
                                                vertexData,
                                                -1L,
                                            )

                                            // Building vertices are interleaved. Each holds
                                            // attribSize floats and the stride is attribStride
                                            // floats at 4 bytes each, so attribStride 5 gives a
                                            // 20-byte stride.
                                            GLES20.glVertexAttribPointer(
                                                columnCount,
                                                positionSize,
                                                GLES20.GL_FLOAT,
                                                false,
                                                vertexStride * 4,
                                                0,
                                            )

                                            GLES20.glVertexAttrib4fv(layerCount, polygonStyle.fillColor, 0)

                                            // Disabling the width array makes the shader read the
                                            // constant 1.0 for every building vertex.
                                            GLES20.glDisableVertexAttribArray(widthAttribLocation)
                                            GLES20.glVertexAttrib1f(widthAttribLocation, 1.0f)

                                            part.indexBytes?.let { indices ->
                                                val indexCount = indices.size shr 1
                                                // Needs at least three indices to form a triangle,
                                                // the same rule as ground polygons.
                                                if (indexCount >= 3) {
                                                    uploadBytes(
                                                        carShader,
                                                        part.indexKey,
                                                        1,
                                                        frameClock.otherHandles,
                                                        GLES20.GL_ELEMENT_ARRAY_BUFFER,
                                                        indices,
                                                        -1L,
                                                    )
                                                    GLES20.glDrawElements(
                                                        GLES20.GL_TRIANGLES,
                                                        indexCount,
                                                        GLES20.GL_UNSIGNED_SHORT,
                                                        0,
                                                    )
                                                }
                                            }

                                            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
                                            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Records this layer's kind for the transition checks on the next iteration.
                    previousLayerType = dbRequest.layerType
                }

                // Cleanup after draw
                GLES20.glDisableVertexAttribArray(widthAttribLocation)
                GLES20.glUniform1i(useTextureUniform, 0)
                GLES20.glDisable(GLES20.GL_DEPTH_TEST)

                val currentSelectedFlags = selectedFlags
                // Once a flag map grows past 500 entries it is emptied, which hides every layer
                // until its flag is set again.
                if (currentSelectedFlags != null && currentSelectedFlags.size() > 500) {
                    currentSelectedFlags.clear()
                }

                // Zeroes the building scale so later draws are not stretched by it.
                GLES20.glUniform1f(buildingScaleUniform, 0.0f)

                val currentVisibleFlags = visibleFlags
                if (currentVisibleFlags != null && currentVisibleFlags.size() > 500) {
                    currentVisibleFlags.clear()
                }
            }
        }
    }

    /**
     * Draws pending ground polygons, then text labels. The early return also skips the labels when
     * no ground objects are pending or resources2 is null.
     */
    override fun releaseResources() {
        if (mapController == null || groundObjectPendingMap.isEmpty()) {
            return
        }
        // Turns off the texture-coordinate array, which the polygon draws do not use.
        GLES20.glDisableVertexAttribArray(tileOffsetX)
        Matrix.setIdentityM(viewMatrix, 0)
        // Centres the view matrix on the current level's view bounds; currentLevelData() must be
        // non-null.
        Matrix.translateM(viewMatrix, 0, MapSession.levelData!!.bounds.centerX().toFloat(), MapSession.levelData!!.bounds.centerY().toFloat(), 0.0f)
        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, viewMatrix, 0)


        // The map is copied while its monitor is held, and drawing also happens inside the block,
        // so writers locking the same map wait until this frame's ground objects are drawn.
        synchronized(groundObjectPendingMap) {
            val clonedMap = HashMap<Int, KNMapGroundObjectConstants>()
            clonedMap.putAll(groundObjectPendingMap)

            for (entry in clonedMap.entries) {
                // Hard cast: a pending entry that is not a KNMapPolygon throws.
                val polygon = entry.value as KNMapPolygon
                val vertexBuffer = polygon.vertexBuffer

                // A key of -1 or an empty vertex buffer skips the polygon entirely, including its
                // stroke.
                if (polygon.innerVtxKey != -1) {
                    if (!vertexBuffer.isEmpty()) {
                        // Draw fill
                        MapRenderer.updateAttribute(
                            this,
                            poiLayer,
                            "${polygon.innerVtxKey}_10".intern(),
                            frameClock.fetchIndexedVertices(),
                            vertexBuffer,
                        )

                        // Positions are two floats per vertex, bound at the viewWidth attribute.
                        GLES20.glVertexAttribPointer(viewWidthAttribLocation, 2, GLES20.GL_FLOAT, false, 0, 0)

                        var fillColor = polygon.innerFillColor
                        // A polygon without a fill colour gets all-zero components, so its fill is
                        // fully transparent.
                        if (fillColor == null) {
                            fillColor = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
                        }

                        GLES20.glVertexAttrib4fv(viewHeightAttribLocation, fillColor, 0)

                        // Keys are the polygon's innerVtxKey with a suffix, _10 for vertices and
                        // _11 for indices. Interning makes equal keys share one String instance.
                        MapRenderer.updateAttribute(
                            this,
                            poiLayer,
                            "${polygon.innerVtxKey}_11".intern(),
                            frameClock.fetchIndexedVertices(),
                            polygon.indexBuffer,
                        )

                        // Draw triangles
                        GLES20.glDrawElements(
                            GLES20.GL_TRIANGLES,
                            polygon.indexBuffer.size,
                            GLES20.GL_UNSIGNED_INT,
                            0,
                        )

                        // Sets the line colour after the fill; the stroke branch sets it again
                        // before drawing.
                        GLES20.glVertexAttrib4fv(viewHeightAttribLocation, polygon.innerLineColor, 0)

                        // Draw stroke
                        val strokeWidth = polygon.strokeWidth

                        // A stroke width of zero or less draws no outline.
                        if (strokeWidth > 0.0f) {
                            // The stroke width is converted from dip and raised to at least
                            // zoomLevel2 pixels.
                            val pixelWidth = Math.max(dipConverter.dipToPixels(strokeWidth), minLineWidth)

                            val lineIndices = polygon.lineIndexBuffer

                            // The stroke index buffer is keyed by the hash code of the index array
                            // with an _12 suffix.
                            updateAttribute(
                                this,
                                poiLayer,
                                "${lineIndices.hashCode()}_12".intern(),
                                frameClock.fetchIndexedVertices(),
                                lineIndices,
                            )

                            GLES20.glLineWidth(pixelWidth)
                            GLES20.glVertexAttrib4fv(viewHeightAttribLocation, polygon.innerLineColor, 0)

                            // LINE_LOOP joins the last index back to the first, closing the ring.
                            GLES20.glDrawElements(GLES20.GL_LINE_LOOP, lineIndices.size, GLES20.GL_UNSIGNED_INT, 0)

                            // Unbinds the vertex buffer after each stroked polygon.
                            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
                        }
                    }
                }
            }
        }

        // Text Labels
        if (isRenderPending.get()) {
            if (simpleTextMap.isNotEmpty()) {
                // Both uniforms switch to label mode and are reset to 0 at the end of the method.
                GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
                GLES20.glUniform1i(modeUniform, 1)

                // All labels share one texture-coordinate buffer, the first entry of
                // tailShadowBitmap, bound once before the loop.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameClock.tailShadowBitmap[0])
                GLES20.glVertexAttribPointer(tileOffsetX, 2, GLES20.GL_FLOAT, false, 0, 0)
                GLES20.glEnableVertexAttribArray(tileOffsetX)

                // Same copy-under-lock pattern as the ground objects.
                synchronized(simpleTextMap) {
                    val clone = HashMap<String, KNMapSimpleText>()
                    clone.putAll(simpleTextMap)

                    for (entry in clone.entries) {
                        val key = entry.key
                        val knText = entry.value

                        // Project position
                        worldToScreenPoint(knText.position.x, knText.position.y, knText.convPos)

                        // Reset model
                        Matrix.setIdentityM(viewMatrix, 0)

                        // Each label is drawn with its own matrix, translated to its projected
                        // point.
                        Matrix.translateM(viewMatrix, 0, knText.convPos.x, knText.convPos.y, 0F)
                        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, viewMatrix, 0)

                        // Texture Cache
                        var textureId: Int = -1

                        // The key joins cachedState0 and the label key, so a new cachedState0
                        // value looks up, and requests, fresh textures.
                        val texKey = "${cachedState0}_$key"
                        val tex = getStyleName()?.getTexture(texKey)

                        // On a hit the first texture id is used. On a miss the texture is
                        // requested with the mesh id and version as text, and textureId stays -1,
                        // so the label is skipped this frame.
                        if (tex != null) {
                            textureId = tex.textureIds[0]
                        } else {
                            // Not cached yet: request the label texture, draw it on a later frame
                            getStyleName()?.let { textureCache ->
                                val textParams =
                                    arrayOf(
                                        "id : ${knText.meshId}",
                                        "version: ${knText.meshVersion}",
                                    )

                                ResourceCache.fillFromMesh(
                                    dipConverter,
                                    textureCache,
                                    knText,
                                    texKey,
                                    textParams,
                                )
                            }
                        }

                        // Draws only when both a texture and vertex data exist.
                        if (textureId != -1 && knText.vtx != null) {
                            // Update vertices
                            knText.updateHashCode()

                            updateAttribute(
                                this,
                                cameraController,
                                "${texKey}_${knText.hashCode}",
                                frameClock.tailOnlyBitmap,
                                knText.vtx!!,
                            )

                            GLES20.glVertexAttribPointer(viewWidthAttribLocation, 2, GLES20.GL_FLOAT, false, 0, 0)

                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)

                            // Sets the tileOffsetY uniform to 250 for every label.
                            GLES20.glUniform1f(tileOffsetY, 250.0F)
                            // Four vertices in a fan make one textured quad.
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4)
                        }
                    }
                }
            }
        }

        // Reset attribute, uniform and buffer state
        GLES20.glDisableVertexAttribArray(tileOffsetX)
        // Returns both label uniforms and the array-buffer binding to their defaults for the next
        // renderer.
        GLES20.glUniform1i(arrowEnabledUniformLocation, 0)
        GLES20.glUniform1i(modeUniform, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /*
     * Draws point symbols for each visible layer as textured quads in one pass, and returns how many
     * layers had no cached texture yet. Each layer picks a point style by camera motion and looks up
     * its texture under a key built from the image name and an atlas cache key. On a hit, in-view
     * symbols are projected to screen, resized and gathered into the shared ground-layer buffers, then
     * drawn with one indexed call. On a miss, a bitmap is rendered and stored under the same key, so
     * the layer is found and drawn on a later pass.
     */

    var borderWidthUniform: Int = 0

    /**
     * Center of circles 0 and 1. drawRoute sets it on each call before any circle is placed, using
     * the main center or the first route point.
     */
    var anchorPoint2: FloatPoint? = null

    override fun getRouteCount(): Int {

        // Returns 0 with no GL state touched when there are no resources or the view matrix holds
        // at most one element.
        if (mapController == null || viewMatrix.size <= 1) return 0

        // This uniform stays at 1 for the whole pass and is set back to 0 just before returning.
        GLES20.glUniform1i(arrowEnabledUniformLocation, 1)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameClock.getVertexBuffer()[0])
        GLES20.glVertexAttribPointer(tileOffsetX, 2, GLES20.GL_FLOAT, false, 0, 0)
        GLES20.glEnableVertexAttribArray(tileOffsetX)

        // The view matrix is rebuilt from identity on every call, so only the current level's
        // bounds centre is applied as the translation.
        Matrix.setIdentityM(viewMatrix, 0)
        Matrix.translateM(
            viewMatrix, 0,
            MapSession.levelData!!.bounds.centerX().toFloat(),
            MapSession.levelData!!.bounds.centerY().toFloat(),
            0.0f
        )

        GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)

        var anchor = FloatPoint(0.0f, 0.0f)

        val scale = baseScale
        // Scale ratios above 0.9 are snapped to 1.0, so 0.95 gives 1.0 while 0.5 stays 0.5.
        val ratio = if (appliedPoiRatio > 0.9) 1.0f else appliedPoiRatio

        var loaded = 0

        val arrowLayer = frameClock.symbolBuilder()


        if (arrowLayer != null) {

            // The index map is cleared here and again after each layer, so every draw call uses
            // only that layer's geometry.
            arrowLayer.clear()

            for (layer in getSegmentList()) {
                // The secondary style is used while the camera moves and the primary style
                // otherwise; layers whose style is missing, not a PointStyle or has an empty image
                // name are skipped.
                val pointStyle = if (isCameraMoving()) {
                    (layer.bounds?.secondaryAttr as? PointStyle)
                } else {
                    (layer.bounds?.primaryAttr as? PointStyle)
                }

                if (pointStyle == null || pointStyle.iconName().isEmpty()) continue

                val regionMap = BitmapAtlas.regionMap
                val code = pointStyle.iconName()

                val cacheKey = BitmapAtlas.cacheKey(code, KNPOISize.MEDIUM)

                // The same key is used for contains and putTexture in the miss branch, so a
                // texture built there is found on the next pass.
                val texture = stringCacheA?.getTexture("${pointStyle.iconName()}_$cacheKey")

                if (texture != null) {

                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureIds[0])
                    GLES20.glUniform1f(tileOffsetY, 250.0f)

                    val objects = layer.objects
                    if (objects != null) {

                        // At most 250 symbols are drawn per layer
                        for ((i, item) in objects.withIndex()) {
                            if (i > 249) break
                            val symbol = item as SymbolObject
                            // A symbol is used only if it has more than one vertex value and its
                            // location lies inside the view bounds.
                            if (symbol.vertices.size > 1 &&
                                GeoUtils.contains(viewBounds, symbol.getLocation())
                            ) {
                                // worldToScreenPoint writes into anchor for every symbol, since
                                // anchor is a fresh point; the stamp is updated when it is -1
                                // or differs from tileCount.
                                worldToScreenPoint(
                                    symbol.getLocation().x.toFloat(),
                                    symbol.getLocation().y.toFloat(),
                                    anchor
                                )
                                if (symbol.tileStamp == -1 || symbol.tileStamp != tileCount) {
                                    symbol.tileStamp = tileCount
                                }
                                // The anchor is truncated to integers before the clip test, so
                                // 10.9 and 10.1 both test as 10.
                                if (viewportRect.contains(anchor.x.toInt(), anchor.y.toInt())) {
                                    // Size is the style size times the base scale, converted to
                                    // pixels, then times the clamped ratio; a width of 20 at scale
                                    // 2 becomes toPixels(40) * ratio.
                                    symbol.resize(
                                        dipConverter.toPixel(pointStyle.iconWidth() * scale) * ratio,
                                        dipConverter.toPixel(pointStyle.iconHeight() * scale) * ratio
                                    )
                                    arrowLayer.addVertices(4, symbol.vertices)
                                    // One index per vertex pair
                                    val indices = ShortArray(symbol.vertices.size / 2) { it.toShort() }
                                    arrowLayer.addIndices(indices)
                                    arrowLayer.advance(symbol.vertices.size)
                                }
                                // A new point is made after each in-view symbol, so a later
                                // projection never writes into a point already handed out.
                                anchor = FloatPoint(0.0f, 0.0f)
                            }
                        }
                    }

                    // The two suffixes keep one layer's vertex and index buffer keys apart.
                    val vertexKey = "${layer.hashCode()}_30".intern()
                    val indexKey = "${layer.hashCode()}_35".intern()

                    try {
                        // Only the filled prefix up to getVertexDataSize() is uploaded, not the
                        // whole backing array.
                        val array = frameClock.vertexData()
                            .copyOfRange(0, frameClock.vertexCount())

                        if (array.isNotEmpty()) {
                            updateAttribute(
                                this, iconShader,
                                "${array.contentHashCode()}_$vertexKey",
                                frameClock.getVertexBuffer(),
                                array
                            )
                            GLES20.glVertexAttribPointer(getViewWidth(), 2, GLES20.GL_FLOAT, false, 0, 0)

                            val indices = arrowLayer.indices()
                            // At least three indices, one triangle, are needed before anything is
                            // drawn.
                            if (indices.size >= 3) {
                                updateAttribute(
                                    this, iconShader,
                                    "${indices.contentHashCode()}_$indexKey",
                                    frameClock.getVertexBuffer(),
                                    indices
                                )
                                // The draw is skipped if any GL error is pending after the
                                // uploads.
                                if (GLES20.glGetError() == GLES20.GL_NO_ERROR) {
                                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.size, GLES20.GL_UNSIGNED_SHORT, 0)
                                }
                                frameClock.unbind()
                            }
                        }
                    } catch (e: Exception) {
                        // ignore
                    } catch (e: Error) {
                        // ignore
                    }

                    arrowLayer.clear()
                    arrowLayer.reset()

                    // Buffers are unbound after each layer so the next layer starts from no bound
                    // buffer.
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
                    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
                } else {
                    // Counts layers whose texture was not cached; this count is the return value.
                    loaded++

                    var list = emptyList<Int>()

                    var names = emptyList<String>()
                    // Names and cache keys stay empty lists when the layer has no style.
                    layer.bounds?.let { arrow ->

                        names = listOf(
                            (arrow.primaryAttr as PointStyle).iconName() ?: "",
                            (arrow.secondaryAttr as PointStyle).iconName() ?: ""
                        )

                        list = listOf(
                            BitmapAtlas.cacheKey(names[0], KNPOISize.MEDIUM),
                            BitmapAtlas.cacheKey(names[1], KNPOISize.MEDIUM)
                        )
                    }

                    // A bitmap is built only if the texture store exists and still lacks this key.
                    if (stringCacheA != null &&
                        !stringCacheA!!.contains("${pointStyle.iconName()}_$cacheKey")) {

                        val bmp = mapController?.let {
                            (it as? MeshCacheStore)?.queryIconBitmap(
                                tileSize,
                                dipConverter.isHighDensity,
                                isCameraMoving(),
                                frameDisplayType,
                                names,
                                list,
                                4, false
                            )
                        }

                        if (bmp != null) {
                            // The style takes its width and height from the first bitmap only;
                            // after that the size flag stops further changes.
                            if (!pointStyle.isSizeMeasured()) {
                                pointStyle.markSizeMeasured()
                                pointStyle.setIconWidth(bmp.width)
                                pointStyle.setIconHeight(bmp.height)
                            }
                            val gl2Texture = Texture(bmp)

                            stringCacheA?.putTexture("${pointStyle.iconName()}_$cacheKey", gl2Texture)

                        }
                    }
                }
            }
        }

        GLES20.glDisableVertexAttribArray(tileOffsetX)
        GLES20.glUniform1i(arrowEnabledUniformLocation, 0)

        // A result of 0 means every layer with a usable style had a cached texture.
        return loaded
    }

    /*
     * Renders parking labels with OpenGL ES 2.0 as part of the base map renderer's camera pass. For
     * each label that the camera lock's draw routine hands back with an alpha, it does three things.
     * It projects the label's world point, offset by the active level's bounds centre, to the screen.
     * It culls the label by screen bounds and by zoom-based display level. It then looks up the icon
     * texture in computeRenderLevels and the text texture in mapState. A texture missing from its
     * cache is built into it now but is not drawn until a later pass, because only textures found at
     * lookup are bound. The mode and arrow uniforms are set to 1 for the pass and reset to 0 on every
     * exit after the early null check.
     */

	@JvmField
	var uniformLocation: Int = 0


	// Draws the parking labels: the parking icon texture and the text texture of each visible label.
	override fun updateCamera() {
		if (mapController == null || projectionMatrix.size <= 1) {
			return
		}
		// With rotation off, no labels are drawn, but the attribute array and both flags are still
		// turned off so a previous pass cannot leave them enabled.
		if (!isRotateEnabled) {
			GLES20.glDisableVertexAttribArray(markerCount)
			GLES20.glUniform1i(arrowEnabledUniformLocation, 0)
			GLES20.glUniform1i(modeUniform, 0)
			return
		}
		// Label world points are relative to the level, so adding the bounds centre gives absolute
		// coordinates for projection. This requires an active level.
		val modelCenterX = MapSession.levelData!!.bounds.centerX()
		val modelCenterY = MapSession.levelData!!.bounds.centerY()
		GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
		GLES20.glUniform1i(modeUniform, 1)
		// The first frame buffer feeds attribute markerCount with two floats per vertex for the
		// whole pass.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameClock.buffers[0])
		GLES20.glVertexAttribPointer(markerCount,2, GLES20.GL_FLOAT,false, 0, 0)
		GLES20.glEnableVertexAttribArray(markerCount)
		synchronized(cameraLock) {
			val drawLevel = currentLevel
			// A level change resets sameCount and lastIndex, so draw does not carry bookkeeping
			// over from the previous level.
			if (cameraLock.targetLevel != drawLevel) {
				cameraLock.sameCount = 0
				cameraLock.lastTick = -1
			}
			cameraLock.targetLevel = drawLevel
			cameraLock.updateLabels(this, matrixHash, textLevel
			) { text: MapText, alpha: Float ->
				var alpha = alpha
				var iconBitmapCache: Texture? = null
				// An opaque styler overrides the faded alpha passed in by draw.
				if (isHighContrast) {
					alpha = 255F
				}
				if (modelMatrix.size <= 1) {
					return@updateLabels
				}
				val target =
					if (isCameraMoving()) text.boundsInfo?.secondaryAttr else text.boundsInfo?.primaryAttr
				val parkingStyle2: ParkingStyle2? = target as? ParkingStyle2
				if (parkingStyle2 == null) {
					return@updateLabels
				}
				// A label with no style for the configured language is skipped.
				val textStyle2 = parkingStyle2.styles[MapSession.languageType] ?: return@updateLabels
				// Screen positions are cached per camera version. A value of -1 marks a label that
				// was never projected.
				if (text.projectedVersion == -1 || text.projectedVersion != tileCount) {
					worldToScreenPoint(
						modelCenterX.toFloat() + text.worldPosition.x,
						modelCenterY.toFloat() + text.worldPosition.y,
						text.screenPosition
					)
					text.projectedVersion = tileCount
				}
				val screenWidthCheck =
					text.screenPosition.x < viewWidth
						&& text.screenPosition.y < viewHeight
				val level = text.level
				// Example: at zoom 3, level 2 labels show but level 3 labels do not. Above zoom 3
				// it is the reverse. Other levels always pass.
				val levelCheck = if (level == 2) {
					cameraState.zoom <= 3f
				} else if (level == 3) {
					cameraState.zoom > 3f
				} else {
					true
				}
				// Bounds are strict, so a point exactly at x = 0 or y = 0 is culled.
				if (!(text.screenPosition.x > 0f && text.screenPosition.y > 0f && screenWidthCheck && levelCheck)) {
					return@updateLabels
				}
				// The model matrix is only a translation to the label's screen point.
				Matrix.setIdentityM(modelMatrix, 0)
				Matrix.translateM(modelMatrix, 0, text.screenPosition.x, text.screenPosition.y, 0f)
				GLES20.glUniformMatrix4fv(
					matrixUniform,
					1,
					false,
					modelMatrix,
					0
				)
				var parkingArrowsTextureId: Texture? = null
				var arrowsTextureId: Int? = null
				var textTextureId: Int? = null
				// Counts the textures found in the caches during this call.
				var count = 0
				if (textStyle2.iconName.isNotEmpty()) {
					// The icon cache key is the label, an underscore, then its medium icon size.
					val key: Int = BitmapAtlas.cacheKey(textStyle2.iconName, KNPOISize.MEDIUM)
					parkingArrowsTextureId = stringCacheA?.getTexture("${textStyle2.iconName}_$key")
					if (parkingArrowsTextureId != null) {
						arrowsTextureId = parkingArrowsTextureId.textureIds[0]
						count++
					} else {
						// On a miss, it pairs the primary and secondary style labels (empty string
						// when absent) with their medium sizes as input for createLabelBitmap.
						var list1: List<String> = listOf()
						val arrowList: MutableList<String?>? = mutableListOf()
						var arrows: List<Int> = listOf()
						var value = text.boundsInfo
						if (value != null) {
							val leftName = (value.primaryAttr as ParkingStyle2)
								.styles[MapSession.languageType]
								?.iconName
								?: ""
							arrowList?.add(leftName)
							val rightName = (value.secondaryAttr as ParkingStyle2)
								.styles[MapSession.languageType]
								?.iconName
								?: ""
							arrowList?.add(rightName)
							list1 = arrowList!!.filterNotNull()
							arrows = listOf(
								BitmapAtlas.cacheKey(list1[0], KNPOISize.MEDIUM),
								BitmapAtlas.cacheKey(list1[1], KNPOISize.MEDIUM)
							)
						}
						val textureCache =
							stringCacheA
						// 캐시 내에서 없으면 다시 bitmap을 만든다.
						if(textureCache != null && !textureCache.contains("${textStyle2.iconName}_$key")) {
							val nativeRenderer = mapController as? MeshCacheStore
							if(nativeRenderer != null) {
								nativeRenderer.queryIconBitmap(
									viewId,
									dipConverter.isHighDensity,
									isCameraMoving(),
									displayType, list1, arrows, 5, false
								)?.let { bitmap ->
										stringCacheA?.putTexture("${textStyle2.iconName}_$key", Texture(bitmap))
								}
							}
						}
					}
				}
				// The same texture key later names the vertex and index buffers.
				val key: String =
					text.textureKey(1f, isCameraMoving())
				if (text.hasLabel()) {
					iconBitmapCache = stringCacheB?.getTexture(key)
					if (iconBitmapCache != null) {
						textTextureId = iconBitmapCache.textureIds[0]
						count++
					} else {
						// The builder fills mapState on a miss. textTextureId stays null, so this
						// text is not drawn now.
						stringCacheB?.let { cache ->
							TextTextureBuilder.build(
								cache,
								text,
								textStyle2,
								key,
								isHighContrast,
								1F
							)
						}
					}
				}
				// Nothing is drawn unless at least one texture was already cached.
				if (count <= 0) {
					return@updateLabels
				}
				// Labels carrying their own vertex and index arrays are drawn as a single indexed
				// mesh.
				if (text.vertices != null && (arrowsTextureId ?: textTextureId) != null) {
					// Buffer keys combine the array content hash, the texture key and "_80".
					// Interning makes equal keys share one String instance.
					val keyOffset =
						"${text.vertices?.contentHashCode().toString() 
						}${"_$key"}${"_80"}".intern()
					val key22 =
						"${text.indices?.contentHashCode().toString()
						}${"_$key"}${"_80"}".intern()
					updateAttribute(
						this, cameraController,
						keyOffset,
						frameClock.labelBuffers,
						text.vertices!!
					)
					GLES20.glVertexAttribPointer(
						positionAttribLocation,
						2,
						GLES20.GL_FLOAT,
						false,
						0,
						0
					)
					updateShortData(
						cameraController,
						key22,
						frameClock.labelBuffers,
						text.indices!!,
						1L
					)
					// The mesh path binds a single texture, preferring the icon over the text.
					if (arrowsTextureId == null) {
						arrowsTextureId = textTextureId
					}
					GLES20.glBindTexture(
						GLES20.GL_TEXTURE_2D,
						arrowsTextureId!!
					)
					GLES20.glUniform1f(
						buildingScale,
						alpha
					)
					GLES20.glDrawElements(
						GLES20.GL_TRIANGLES,
						text.indices!!.size, GLES20.GL_UNSIGNED_SHORT, 0
					)
					frameClock.unbind()
					return@updateLabels
				}
				// Without a mesh, a quad array keyed by the texture key holds the icon in vertices
				// 0–3 and the text in vertices 4–7.
				val key2 = "${key}${"_80"}".intern()
				updateAttribute(
					this, cameraController,
					key2,
					frameClock.labelBuffers,
					text.vertBuffer
				)
				GLES20.glVertexAttribPointer(
					positionAttribLocation,
					2,
					GLES20.GL_FLOAT,
					false,
					0,
					0
				)
				if (parkingArrowsTextureId != null) {
					GLES20.glBindTexture(
						GLES20.GL_TEXTURE_2D,
						parkingArrowsTextureId.textureIds[0]
					)
					GLES20.glUniform1f(buildingScale, alpha)
					// Draws the icon quad from the first four vertices.
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4)
					frameClock.unbind()
				}
				if (iconBitmapCache != null) {
					GLES20.glBindTexture(
						GLES20.GL_TEXTURE_2D,
						iconBitmapCache.textureIds[0]
					)
					GLES20.glUniform1f(buildingScale, alpha)
					// Draws the text quad from vertices 4–7.
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 4, 4)
					frameClock.unbind()
				}
			}
		}
		// Restores the attribute and uniform state set at the start of the pass.
		GLES20.glDisableVertexAttribArray(markerCount)
		GLES20.glUniform1i(arrowEnabledUniformLocation, 0)
		GLES20.glUniform1i(modeUniform, 0)
	}

    /*
     * Draws the map's overlay markers (the user location and regular markers) inside an OpenGL ES 2.0
     * pass, using state that MapRenderer shares: ground layer buffers, tileRenderer centers,
     * viewMatrix and map state. refreshOverlays walks getOverlays() once per call. For each marker it
     * decides visibility, builds a model matrix, picks a texture (switching to a swap icon when
     * ready), uploads the vertices and draws the icon and then any bubble. Markers whose texture is
     * not cached yet have their bitmaps put into a TextureCache, so a later call can draw them. Shader
     * uniforms and the shared vertex attribute are switched on at the start and reset at the end, and
     * counters gathered in the loop decide the load notification and whether another frame is
     * requested.
     */
    /**
     * Adds the overlay pass to MapRenderer; it owns no GL objects and only reads and writes the
     * renderer's shared buffers, matrices and uniforms.
     */

    /**
     * Draws the visible overlay markers (user location and custom markers) with their bubbles,
     * and caches the icons of markers whose textures are not loaded yet.
     */
    override fun refreshOverlays() {
        // Any exception ends the pass where it happens and is swallowed, and the catch repeats the
        // reset steps that follow the loop.
        try {
            // Nothing is drawn and no GL state is touched while the resources are unavailable.
            if (mapController == null) return
            // Binds the first subTarget buffer as a 2-component float attribute at tileOffsetX,
            // which stays enabled for every marker drawn below and is disabled only after the
            // loop.
            GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.frameClock.subTarget[0])
            GLES20.glVertexAttribPointer(this.tileOffsetX, 2, GLES20.GL_FLOAT, false, 0, 0)
            GLES20.glEnableVertexAttribArray(this.tileOffsetX)
            val overlays = this.markerSealSnapshot.values
            val overlayObjectList = overlays.iterator()
            var texture: Texture?
            var textureCount = 0
            // customObjectCount and textureCount are both incremented once for every marker that
            // had a texture.
            var customObjectCount = 0
            // Counts every overlay seen and is decremented for each one the visibility checks
            // skip, so it ends as the number that reached the drawing step.
            var overlayCount = 0
            // Counts markers whose texture was found in this call; it is compared with
            // overlayCount at the end.
            var boundTextureCount = 0
            var customObject: KNMapCustomObject
            var overlayObject: KNMapMarkerSeal
            while (overlayObjectList.hasNext()) {
                ++overlayCount
                // Every overlay is cast to KNMapMarkerSeal and later to KNMapUserLocation or
                // KNMapMarker; any other type throws here or at the next cast and ends the pass
                // through the catch.
                overlayObject = overlayObjectList.next() as KNMapMarkerSeal
                val isUserLocation = overlayObject is KNMapUserLocation
                val knMapManager: KNMapManager? = KNSDK.mapManager
                // Without a map manager, the overlay is counted but neither drawn nor subtracted
                // from overlayCount.
                if (knMapManager != null) {
                    // 일반 마커는 숨김 상태이거나 현재 줌이 표시 범위 밖이면 그리지 않음
                    val isHidden = if (!isUserLocation && !(overlayObject as KNMapMarker).isVisible) {
                        true
                    } else if (!isUserLocation) {
                        // Both bounds are inclusive: with zoomRange (3, 10), a map zoom of 10.0 is
                        // drawn and 10.5 is hidden.
                        val lowerYard = (overlayObject as KNMapMarker).zoomRange.first.toFloat()
                        val upperYard = (overlayObject as KNMapMarker).zoomRange.second.toFloat()
                        val now = cameraState.zoom
                        !(lowerYard <= now && now <= upperYard)
                    } else {
                        false
                    }
                    if (isUserLocation && (overlayObject as KNMapUserLocation).isVisible//사용자 위치 마커가 표시될 설정인 조건 확인
                        || !isUserLocation) { //사용자 위치 마커 + 일반 오버레이 마커 공통
                        if (!isHidden) {
                            if (isUserLocation) { // 사용자위치마커
                                // A null markerObject throws here and ends the whole pass through
                                // the catch.
                                customObject = (overlayObject as KNMapUserLocation).markerObject!!//정보를 담은 마커 객체 , 사용자 위치
                                // While the location is fixed or the angle is fixed, all four
                                // tileRenderer centers (current, target, start and end) are set to
                                // the map position, so any center movement in progress ends on the
                                // marker's spot this frame.
                                if (this.isTracking || (overlayObject as KNMapUserLocation).isFixAngle
                                ) { //사용자 위치 마커가 고정된 상태
                                    this.tileRenderer.mainAnchor.x = this.cameraState.position.x
                                    this.tileRenderer.mainAnchor.y = this.cameraState.position.y
                                    this.tileRenderer.mainTarget.x = this.cameraState.position.x
                                    this.tileRenderer.mainTarget.y = this.cameraState.position.y
                                    this.tileRenderer.subAnchor.x = this.cameraState.position.x
                                    this.tileRenderer.subAnchor.y = this.cameraState.position.y
                                    this.tileRenderer.subTarget.x = this.cameraState.position.x
                                    this.tileRenderer.subTarget.y = this.cameraState.position.y
                                }
                                // With a fixed angle, the marker's coordinate follows the map
                                // position, so the render origin set below is the map center.
                                if ((overlayObject as KNMapUserLocation).isFixAngle) {
                                    (overlayObject as KNMapUserLocation).coordinate = cameraState.position
                                }
                                val objectType = (overlayObject as KNMapUserLocation).markerObject
                                if (objectType != null) {
                                    // The render origin is moved to the marker coordinate for this
                                    // draw and reset to (0, 0) after the loop.
                                    tileRenderer.mainCenter = FloatPoint((overlayObject as KNMapUserLocation).coordinate.x, (overlayObject as KNMapUserLocation).coordinate.y)
                                    if (objectType.objectType === KNMapCustomObject.ObjectType.COORDINATE_OVER_TYPE) {
                                        GLES20.glUniform1i(modeUniform, 1)
                                        // The screen position is cached per object and recomputed
                                        // only when updateConvPosPvm differs from tileCount, where
                                        // -1 means it was never computed; a stored 7 with
                                        // tileCount 7 reuses convertedPoint, while tileCount 8
                                        // recomputes it and stores 8.
                                        if (objectType.updateConvPosPvm == -1 || objectType.updateConvPosPvm != this.tileCount) {
                                            /** 스크린 레이어의 월드 좌표를 기반으로 변환된 좌표를 설정 */
                                            worldToScreenPoint(
                                                objectType.position.x,
                                                objectType.position.y,
                                                objectType.convertedPoint
                                            )
                                            objectType.updateConvPosPvm = this.tileCount
                                        }
                                        /** 이동행렬을 단위행렬 ( 대각선 원소가 모두 1이고 나머지 원소는 0인 행렬 ) 로 설정 */
                                        Matrix.setIdentityM(this.viewMatrix, 0)
                                        /** 이동 행렬에 이동변환을 적용 */
                                        Matrix.translateM(this.viewMatrix, 0, objectType.convertedPoint.x, objectType.convertedPoint.y, 0.0f)
                                        // 회전이 꺼져 있으면 0, 아니면 지도 각도를 뺀 마커 각도
                                        val rotationMatrix = this.viewMatrix
                                        // Example: a marker angle of 30 and a map angle of 90 give
                                        // 30 + 360 - 90 = 300 degrees about the z axis; the sum
                                        // stays positive when both angles are within 0 to 360.
                                        val markerAngle = if (!this.isRotateEnabled) {
                                            0.0f
                                        } else {
                                            val mapAngle = -this.cameraState.rotation
                                            objectType.angle + 360.0f + mapAngle
                                        }
                                        Matrix.rotateM(rotationMatrix, 0, markerAngle, 0.0f, 0.0f, 1.0f)
                                        /** 이동한 좌표계를 이용하여 사용자의 위치를 갱신 */
                                        GLES20.glUniformMatrix4fv(this.displayMode, 1, false, this.viewMatrix, 0)
                                    } else {
                                        // Other user location object types are drawn in world
                                        // coordinates: mode 0, translated to the world position
                                        // and rotated by the negated marker angle, with no
                                        // map-angle term and no rotation-disabled check.
                                        GLES20.glUniform1i(modeUniform, 0)
                                        Matrix.setIdentityM(this.viewMatrix, 0)
                                        Matrix.translateM(this.viewMatrix, 0, objectType.position.x, objectType.position.y, 0.0f)
                                        Matrix.rotateM(this.viewMatrix, 0, -objectType.angle, 0.0f, 0.0f, 1.0f)
                                        GLES20.glUniformMatrix4fv(this.displayMode, 1, false, this.viewMatrix, 0)
                                    }
                                }
                            } else {
                                customObject = (overlayObject as KNMapMarker).markerObject!!
                                val objectType = (overlayObject as KNMapMarker).markerObject
                                if (objectType != null) {
                                    // Regular markers always take the screen-converted path with
                                    // mode 1 and are only translated, never rotated.
                                    GLES20.glUniform1i(this.modeUniform, 1)
                                    if (objectType.updateConvPosPvm == -1
                                        || objectType.updateConvPosPvm != this.tileCount
                                    ) {
                                        worldToScreenPoint(
                                            objectType.position.x,
                                            objectType.position.y,
                                            objectType.convertedPoint
                                        )
                                        objectType.updateConvPosPvm = this.tileCount
                                    }
                                    Matrix.setIdentityM(this.viewMatrix, 0)
                                    Matrix.translateM(this.viewMatrix, 0, objectType.convertedPoint.x, objectType.convertedPoint.y, 0.0f)
                                    GLES20.glUniformMatrix4fv(this.displayMode, 1, false, this.viewMatrix, 0)
                                }
                            }
                            // Immutable objects and the user location pass true as the second
                            // argument to getTexture, putTexture and notifyIntCallback, and each
                            // object uses the same flag for all three calls.
                            texture = getTexture(customObject.imageId, customObject.isImmutable || isUserLocation)
                            // A swapIconId of -1 means no swap is pending. If the swap texture is
                            // cached, the object switches its image and this frame draws the swap
                            // texture. Otherwise, only when notifyIntCallback returns false (not
                            // true or null), a present, non-recycled swap bitmap is put into the
                            // cache for a later call.
                            if (customObject.swapIconId != -1) {
                                val swapTexture = getTexture(customObject.swapIconId, customObject.isImmutable || isUserLocation)
                                if (swapTexture != null) {
                                    customObject.updateImage() //아이콘을 교체함.
                                    texture = swapTexture
                                } else if (notifyIntCallback(
                                        customObject.swapIconId,
                                        customObject.isImmutable || isUserLocation
                                    ) == false
                                ) {
                                    val swapIcon: Bitmap? = customObject.swapIcon
                                    if (swapIcon != null && !swapIcon.isRecycled) {
                                        putTexture(customObject.swapIconId, Texture(swapIcon), customObject.isImmutable || isUserLocation)
                                    }
                                }
                            }
                            if (texture != null) {
                                boundTextureCount++
                                if (!texture.isRecycled) {
                                    texture.recycle()
                                }
                                ++customObjectCount

                                /** ============================================================
                                 * 사용자 위치인 경우와 그렇지 않은 경우로 구분하여 text, icon size 조절
                                 * ============================================================*/

                                val overlayTextureValue = this.scaleForScreen(cameraState.zoom)
                                val objectScale = if (!isUserLocation && customObject.objectScale == overlayTextureValue) 0 else 1
                                // Geometry is rescaled when the renderer's zoom level differs from
                                // the map state's or the flag is 1. LAND_OVER_TYPE objects go
                                // through applyScaleToObject and all others through
                                // setScreenToScale with the scale and screen density, and
                                // updateVtxBuffer then runs before vertexBuffer is uploaded.
                                if (zoomValue != this.cameraState.zoom || objectScale != 0) {
                                    val isLandMarker = customObject.objectType === KNMapCustomObject.ObjectType.LAND_OVER_TYPE
                                    if (isLandMarker) {
                                        this.applyScaleToObject(isUserLocation, customObject)
                                    } else {
                                        customObject.setScreenToScale(isUserLocation, mapScale, density)
                                    }
                                    customObject.updateVtxBuffer()
                                }
                                GLES20.glBindTexture(3553, texture.textureIds[0])
                                // tileOffsetY is reset to 250 for each marker; only the user
                                // location multiplies it by a map scale other than 1, so a map
                                // scale of 1.5 gives 375.
                                GLES20.glUniform1f(this.tileOffsetY, 250.0f)
                                if (isUserLocation) { // 사용자 위치마커
                                    if (this.mapScale != 1.0f) {
                                        GLES20.glUniform1f(this.tileOffsetY, this.mapScale * 250.0f)
                                    }
                                    // The user location writes its vertices straight into one of
                                    // two indoorRangeMap buffers, index 1 when not flat and 0 when
                                    // flat; size * 4 is the byte length of the float array.
                                    GLES20.glBindBuffer(34962, this.frameClock.indoorRangeMap[if (!(overlayObject as KNMapUserLocation).isFlat) 1 else 0])
                                    GLES20.glBufferData(34962, customObject.vertexBuffer.size * 4, FloatBuffer.wrap(customObject.vertexBuffer), 35044)
                                } else {
                                    if (this.mapScale != 1.0f) {
                                        GLES20.glUniform1f(this.tileOffsetY, 250.0f)
                                    }
                                    // Regular markers share the BufferCache from getCameraLayerX,
                                    // keyed "id_vertexKey"; id 12 with vertexKey 3 gives "12_3",
                                    // and intern() makes equal keys the same String instance.
                                    val attributeBuffer3: BufferCache = this.getCameraLayerX()!!
                                    val objectTypeClass = customObject.id
                                    val offsetPos = customObject.vertexKey
                                    val glIndex = "${objectTypeClass}_$offsetPos".intern()
                                    MapRenderer.updateAttribute(this, attributeBuffer3, glIndex, this.frameClock.subBusy, customObject.vertexBuffer)
                                }

                                // The buffer bound just above supplies 2 floats per vertex at the
                                // location returned by getViewWidth, so the vertex count is half
                                // the float count: 8 floats draw 4 vertices.
                                GLES20.glVertexAttribPointer(this.getViewWidth(), 2, 5126, false, 0, 0)
                                GLES20.glDrawArrays(6, 0, customObject.vertexBuffer.size / 2)
                                this.frameClock.unbind()
                                // A bubble is drawn after its marker with the same model matrix
                                // still uploaded, so it shares the marker's position.
                                val bubbleObject = customObject.bubbleObject
                                if (bubbleObject != null) { //bubble 정보가 있는 경우
                                    // The texture is looked up before the swap check, so this call
                                    // draws the imageId texture even if the swap completes below.
                                    // Bubbles always pass false as the flag.
                                    val overlayTexture = getTexture(bubbleObject.imageId, false)
                                    if (bubbleObject.swapIconId != -1) {
                                        if (getTexture(bubbleObject.swapIconId, false) != null) {
                                            bubbleObject.updateImage()
                                        } else if (notifyIntCallback(bubbleObject.swapIconId, false) == false) {
                                            val bubbleObjectMap: Bitmap? = bubbleObject.swapIcon
                                            if (bubbleObjectMap != null && !bubbleObjectMap.isRecycled) {
                                                putTexture(bubbleObject.swapIconId, Texture(bubbleObjectMap), false)
                                            }
                                        }
                                    }
                                    if (overlayTexture != null) {
                                        if (!overlayTexture.isRecycled) {
                                            overlayTexture.recycle()
                                        }
                                        // Unlike the marker, a bubble is rescaled only when the
                                        // zoom levels differ, with setVertexBuffer instead of
                                        // updateVtxBuffer.
                                        if (this.zoomValue != this.cameraState.zoom) {
                                            bubbleObject.setScreenToScale(isUserLocation, this.mapScale, this.density)
                                            bubbleObject.setVertexBuffer()
                                        }
                                        GLES20.glBindTexture(3553, overlayTexture.textureIds[0])
                                        GLES20.glUniform1f(this.tileOffsetY, 250.0f)
                                        val bubbleAttributeBuffer: BufferCache = this.getCameraLayerX()!!
                                        val bubbleObjectVtxKey = "${bubbleObject.id}_${bubbleObject.vertexKey}".intern()
                                        MapRenderer.updateAttribute(this, bubbleAttributeBuffer, bubbleObjectVtxKey, this.frameClock.subBusy, bubbleObject.vertexBuffer)
                                        GLES20.glVertexAttribPointer(this.getViewWidth(), 2, 5126, false, 0, 0)
                                        GLES20.glDrawArrays(6, 0, bubbleObject.vertexBuffer.size / 2)
                                    }
                                }
                                textureCount++
                            } else {
                                // With no texture, the bitmaps are put into a cache so that a
                                // later call finds them, and each put is skipped when the cache is
                                // null or already holds the id.
                                if (isUserLocation) {
                                    val userLocation = overlayObject as? KNMapUserLocation
                                    if (userLocation != null) {
                                        val convertedCo = userLocation.markerObject
                                        if (convertedCo != null) {
                                            val zoomOption: TextureCache<Int>? = this.zoomOption
                                            if (zoomOption != null && !zoomOption.contains(convertedCo.imageId)) {
                                                // The user location uses the getZoomOption cache and
                                                // prefers the map manager's marker bitmap for
                                                // imageId, falling back to its own icon.
                                                if (knMapManager.getMapBitmap(convertedCo.imageId, true) != null) {
                                                    val markerBitmap = knMapManager.getMapBitmap(convertedCo.imageId, true)
                                                    if (markerBitmap != null) {
                                                        val zoomOptionCache: TextureCache<Int>? = this.zoomOption
                                                        if (zoomOptionCache != null) {
                                                            zoomOptionCache.putTexture(convertedCo.imageId, Texture(markerBitmap))
                                                        }
                                                    }
                                                } else {
                                                    val filteredImgBuffer = (overlayObject as KNMapUserLocation).icon
                                                    if (filteredImgBuffer != null) {
                                                        val iconCache: TextureCache<Int>? = this.zoomOption
                                                        if (iconCache != null) {
                                                            iconCache.putTexture(convertedCo.imageId, Texture(filteredImgBuffer))
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Regular markers put the bubble icon and then their own icon
                                    // into the getRouteIds cache, keyed by each object's imageId.
                                    val imgBuffer = customObject.bubbleObject
                                    if (imgBuffer != null) {
                                        val bubbleRouteIds: TextureCache<Int>? = this.getTiltOption()
                                        if (bubbleRouteIds != null && !bubbleRouteIds.contains(imgBuffer.imageId)) {
                                            val iconBuffer = imgBuffer.icon
                                            if (iconBuffer != null) {
                                                val bubbleRouteCache: TextureCache<Int>? = this.getTiltOption()
                                                if (bubbleRouteCache != null) {
                                                    bubbleRouteCache.putTexture(imgBuffer.imageId, Texture(iconBuffer))
                                                }
                                            }
                                        }
                                    }

                                    val routeIds: TextureCache<Int>? = this.getTiltOption()
                                    if (routeIds != null && !routeIds.contains(customObject.imageId)) {
                                        val objectIcon = customObject.icon
                                        if (objectIcon != null) {
                                            val routeCache: TextureCache<Int>? = this.getTiltOption()
                                            if (routeCache != null) {
                                                routeCache.putTexture(customObject.imageId, Texture(objectIcon))
                                            }
                                        }
                                    }
                                }
                            }

                            // The user location reports its position and id to the move animation
                            // point on every call, even when its texture was missing.
                            if (isUserLocation) {
                                val moveAnimationPoint: MoveAnimationPoint? = this.getMoveAnimationPoint()
                                if (moveAnimationPoint != null) {
                                    moveAnimationPoint.onMove(customObject.position, customObject.id)
                                }
                            }
                        } else {
                            // A hidden or out-of-range marker is taken off the count of overlays
                            // that reached drawing.
                            --overlayCount
                        }
                    } else {
                        // A user location set as not visible is also taken off the count.
                        --overlayCount
                    }
                }
            }
            // Because textureCount and customObjectCount rise for the same markers, a loop that
            // runs to completion leaves them equal and calls onLoadStart(3).
            if (textureCount <= customObjectCount) {
                onLoadStart(3)
            } else {
                onLoadResult(3, null)
            }
            // Resets the state changed at the start: render origin back to (0, 0), the tileOffsetX
            // attribute disabled and both int uniforms back to 0.
            this.tileRenderer.mainCenter = FloatPoint(0.0f, 0.0f)
            GLES20.glDisableVertexAttribArray(this.tileOffsetX)
            GLES20.glUniform1i(this.arrowEnabledUniformLocation, 0)
            GLES20.glUniform1i(this.modeUniform, 0)
            // Another frame is requested when more markers reached drawing than had textures. For
            // example, 5 overlays with 1 skipped and 2 textured leave overlayCount at 4, and
            // 4 > 2 calls requestRender.
            if (overlayCount > boundTextureCount) {
                this.requestRender()
            }
        } catch (e: Exception) {
            this.tileRenderer.mainCenter = FloatPoint(0.0f, 0.0f)
            GLES20.glDisableVertexAttribArray(this.tileOffsetX)
            GLES20.glUniform1i(this.arrowEnabledUniformLocation, 0)
            GLES20.glUniform1i(this.modeUniform, 0)
        }
    }

    /*
     * Draws the map's line and polygon layer geometry with OpenGL ES 2.0 by overriding two MapRenderer
     * hooks. resetTracking sets a translation matrix and walks groundTiles. For each polygon or line
     * request, it uploads each part's vertex and index bytes through uploadBytes and issues indexed
     * draws. Colour comes from a constant attribute at layerCount, and line widths from
     * glLineWidth. The frame shares state with the base class: projectionMatrix, cameraMoving (which
     * picks primary or alternate styles), scaleFactor and anchorX (for widths), and renderPending
     * (which decides whether renderUpdateCommand is notified). startTracking reuses the same matrix to
     * draw a four-vertex fan.
     */
    /**
     * Takes the GLSurfaceView only to pass it to MapRenderer; every field used below lives in the base
     * class.
     */

    // Draws the line and polygon layer geometry that is visible at the current zoom level.
    override fun resetTracking() {
        // Nothing is drawn, and the render-update step at the end is skipped, when there are no
        // tiles or no camera state.
        if (groundTiles.isEmpty() || mapController == null) return
        // glUniformMatrix4fv below reads 16 floats from offset 0; this guard only rules out an
        // empty or one-element array.
        if (projectionMatrix.size <= 1) return

        // The matrix is reset to identity before translating, so the shift to the bounds centre
        // does not pile up over frames. levelData must be non-null here or the !! throws.
        Matrix.setIdentityM(projectionMatrix, 0)
        Matrix.translateM(
            projectionMatrix,
            0,
            MapSession.levelData!!.bounds.centerX().toFloat(),
            MapSession.levelData!!.bounds.centerY().toFloat(),
            0f
        )
        // displayMode is passed as the uniform location that receives the matrix.
        GLES20.glUniformMatrix4fv(displayMode, 1, false, projectionMatrix, 0)

        for (styles in groundTiles) {
            // zoomLevel and maxZoomLevel are renderer fields, not per-tile values, so once
            // zoomLevel exceeds maxZoomLevel every tile is skipped.
            if (!(zoomLevel() <= maxZoomLevel)) continue

            // The cast is unchecked: any entry in groundTiles that is not a DbLayerData throws
            // here. A request without boundsInfo is skipped.
            val request = styles as DbLayerData
            val geom = request.bounds ?: continue

            when (request.layerType) {
                GeometryLayerType.POLYGON -> {
                    // Style kind 1 takes its fill colour from the renderer, not from a polygon style.
                    var polygonStyle: PolygonStyle? = null
                    if (request.styleKind != 1) {
                        // While the camera is moving the alternate style is used, otherwise the
                        // primary one. A non-PolygonStyle result skips the whole request through
                        // the outer loop's continue.
                        val chosen = if (cameraMoving) geom.secondaryAttr else geom.primaryAttr
                        polygonStyle = chosen as? PolygonStyle
                        if (polygonStyle == null) continue
                    }

                    val parts = request.parts
                    if (parts != null) {
                        for (pipeBundle in parts) {
                            // Parts with no vertex bytes draw nothing and are skipped without
                            // touching GL buffer state.
                            if (pipeBundle.vertexBytes == null || pipeBundle.vertexBytes.isEmpty()) {
                                continue
                            }
                            // Slot 0 carries vertices, slot 1 the fill indices and slot 2 the
                            // outline indices, all under the polygon handle set. 34962 and 34963
                            // are the GLES array and element-array buffer targets.
                            uploadBytes(
                                carShadowTexture,
                                pipeBundle.vertexKey,
                                0,
                                frameClock.polygonHandles,
                                34962,
                                pipeBundle.vertexBytes,
                                1L
                            )
                            // Offset 0 reads from whatever array buffer is bound at this point, so
                            // this call must follow the vertex upload. Each vertex is two tightly
                            // packed floats.
                            GLES20.glVertexAttribPointer(
                                columnCount,
                                2,
                                GLES20.GL_FLOAT,
                                false,
                                0,
                                0
                            )
                            val shaderSlot = layerCount
                            // Kind 1 uses colorPair (second while moving, first otherwise) when
                            // colorIndex is negative, else backgroundColor2. Other kinds use the
                            // style colour.
                            val tintRgba =
                                if (request.styleKind == 1) {
                                    if (request.colorIndex < 0) {
                                        if (cameraMoving) gradientColors.second else gradientColors.first
                                    } else {
                                        backgroundColor2
                                    }
                                } else {
                                    // polygonStyle stays null only on the kind-1 path, so it is
                                    // set whenever this branch runs.
                                    polygonStyle!!.fillColor
                                }
                            // glVertexAttrib4fv sets one constant RGBA value that applies to every
                            // vertex drawn while this attribute has no enabled array.
                            GLES20.glVertexAttrib4fv(shaderSlot, tintRgba, 0)
                            val polyIdxRaw = pipeBundle.indexBytes
                            if (polyIdxRaw != null) {
                                // Indices are 16-bit, so the byte count is halved. For example, 18
                                // bytes gives 9 indices, which is three triangles.
                                val tripleCount = polyIdxRaw.size shr 1
                                // Fewer than three indices cannot form a triangle, so the fill
                                // draw is skipped.
                                if (tripleCount >= 3) {
                                    uploadBytes(
                                        carShadowTexture,
                                        pipeBundle.indexKey,
                                        1,
                                        frameClock.polygonHandles,
                                        34963,
                                        polyIdxRaw,
                                        1L
                                    )
                                    // Mode 4 draws triangles from the bound element buffer,
                                    // starting at offset 0.
                                    GLES20.glDrawElements(
                                        4,
                                        tripleCount,
                                        GLES20.GL_UNSIGNED_SHORT,
                                        0
                                    )
                                    frameClock.unbind()
                                }
                            }
                            // Borders need a PolygonStyle, so kind-1 polygons never get one.
                            // Hidden requests still get their fill above but no border.
                            if (request.hasBorder
                                && polygonStyle != null
                                && polygonStyle.filled && !request.hidden
                            ) {
                                // Metre widths are divided by scaleFactor before converting to
                                // pixels; other units are treated as dp. The result is raised to
                                // at least anchorX.
                                val viewW = if (polygonStyle.widthType == KNDimensionType.METER) {
                                    FetchFlaggedListRequest.metersToPixels(polygonStyle.outlineWidth / scaleFactor)
                                } else {
                                    FetchFlaggedListRequest.dpToPixels(polygonStyle.outlineWidth)
                                }
                                GLES20.glLineWidth(Math.max(viewW, anchorX))
                                // This replaces the fill colour in the same constant attribute, so
                                // the border draw must come after the fill draw.
                                GLES20.glVertexAttrib4fv(
                                    layerCount,
                                    polygonStyle.outlineColor,
                                    0
                                )
                                val ringIdxRaw = pipeBundle.outlineIndexBytes
                                if (ringIdxRaw != null) {
                                    // Line mode uses index pairs: 8 bytes gives 4 indices, which
                                    // is two segments. At least two indices are needed for one
                                    // segment.
                                    val lineCount = ringIdxRaw.size shr 1
                                    if (lineCount >= 2) {
                                        uploadBytes(
                                            carShadowTexture,
                                            pipeBundle.outlineIndexKey,
                                            2,
                                            frameClock.polygonHandles,
                                            34963,
                                            ringIdxRaw,
                                            1L
                                        )
                                        // Mode 1 draws separate segments, one for each consecutive
                                        // pair of indices.
                                        GLES20.glDrawElements(
                                            1,
                                            lineCount,
                                            GLES20.GL_UNSIGNED_SHORT,
                                            0
                                        )
                                        frameClock.unbind()
                                    }
                                }
                            }
                            // Both targets are unbound after each part, so the next part or
                            // request starts with no buffer bound.
                            GLES20.glBindBuffer(34962, 0)
                            GLES20.glBindBuffer(34963, 0)
                        }
                    }
                }

                GeometryLayerType.LINE -> {
                    // Hidden line requests are skipped entirely, with no outline and no line.
                    if (!request.hidden) {
                        val chosen =
                            if (cameraMoving) geom.secondaryAttr else geom.primaryAttr
                        var lineStyle: LineStyle? = null

                        if (chosen is LineStyle) {
                            lineStyle = chosen
                        }
                        // A missing or non-LineStyle style skips the whole request through the
                        // outer loop's continue.
                        if (lineStyle == null) continue
                        val parts = request.parts
                        if (parts != null) {
                            for (roadElementBundle in parts) {
                                if (roadElementBundle.vertexBytes == null || roadElementBundle.vertexBytes.isEmpty()) {
                                    continue
                                }
                                // Line geometry uses iconShader and the lineHandles set. Slot 0 is
                                // for vertices and slot 2 for indices, matching the polygon path.
                                uploadBytes(
                                    iconShader,
                                    roadElementBundle.vertexKey,
                                    0,
                                    frameClock.lineHandles,
                                    34962,
                                    roadElementBundle.vertexBytes,
                                    1L
                                )
                                GLES20.glVertexAttribPointer(
                                    columnCount,
                                    2,
                                    GLES20.GL_FLOAT,
                                    false,
                                    0,
                                    0
                                )
                                // The width is worked out once per part and clamped to anchorX.
                                // For example, if dpToPixels gives 1.5 and anchorX is 2, the line
                                // is 2 px wide.
                                var lineWidthPx =
                                    if (lineStyle.widthType == KNDimensionType.METER) FetchFlaggedListRequest.metersToPixels(
                                        lineStyle.width / scaleFactor
                                    ) else FetchFlaggedListRequest.dpToPixels(
                                        lineStyle.width
                                    )
                                lineWidthPx = Math.max(lineWidthPx, anchorX)
                                val shaderSlot = layerCount
                                // The outline is drawn first as a wider line underneath the line itself.
                                if (lineStyle.hasOutline) {
                                    // The outline width adds the outline amount to the already
                                    // clamped line width. For example, a 3 px line with a 2 px
                                    // outline draws a 5 px line underneath, leaving 1 px showing
                                    // on each side.
                                    GLES20.glLineWidth(
                                        Math.max(
                                            lineWidthPx + if (lineStyle.outlineType == KNDimensionType.METER) FetchFlaggedListRequest.metersToPixels(
                                                lineStyle.outlineWidth / scaleFactor
                                            ) else FetchFlaggedListRequest.dpToPixels(
                                                lineStyle.outlineWidth
                                            ),
                                            anchorX
                                        )
                                    )
                                    GLES20.glVertexAttrib4fv(
                                        shaderSlot,
                                        lineStyle.outlineColor,
                                        0
                                    )
                                    // A null indexBytes throws at the !! and is caught, so only
                                    // the outline is lost and the main line below still draws. No
                                    // minimum index count is checked here.
                                    try {
                                        uploadBytes(
                                            iconShader,
                                            roadElementBundle.indexKey,
                                            2,
                                            frameClock.lineHandles,
                                            34963,
                                            roadElementBundle.indexBytes!!,
                                            1L
                                        )
                                        GLES20.glDrawElements(
                                            1,
                                            roadElementBundle.indexBytes!!.size shr 1,
                                            GLES20.GL_UNSIGNED_SHORT,
                                            0
                                        )
                                    } catch (_: Exception) {
                                    }
                                    // unbind runs even when the outline upload or draw threw.
                                    frameClock.unbind()
                                }
                                // The width and colour are reset after the outline pass, so the
                                // main line draws narrower and on top.
                                GLES20.glLineWidth(lineWidthPx)
                                GLES20.glVertexAttrib4fv(shaderSlot, lineStyle.color, 0)
                                try {
                                    val idxBytes = roadElementBundle.indexBytes
                                    if (idxBytes != null) {
                                        val segCount = idxBytes.size shr 1
                                        // At least two indices, which is one segment, are needed
                                        // before uploading and drawing the main line.
                                        if (segCount >= 2) {
                                            uploadBytes(
                                                iconShader,
                                                roadElementBundle.indexKey,
                                                2,
                                                frameClock.lineHandles,
                                                34963,
                                                idxBytes,
                                                1L
                                            )
                                            GLES20.glDrawElements(
                                                1,
                                                segCount,
                                                GLES20.GL_UNSIGNED_SHORT,
                                                0
                                            )
                                        }
                                    }
                                } catch (_: Exception) {
                                }
                                // frameClock.unbind runs whether or not the main line was drawn.
                                // Only the array buffer is unbound afterwards on this path.
                                frameClock.unbind()
                                GLES20.glBindBuffer(34962, 0)
                            }
                        }
                    }
                }
                else -> {}
            }
        }
        // A null groundObjects counts as size 0. So the update fires when a render is pending, or
        // when there are zero or one ground objects, and renderPending is then cleared.
        if (isRenderPending.get() || (if (groundObjects != null) groundObjects!!.size else 0) <= 1) {
            if (renderUpdateCommand != null) {
                // The listener, if set, is told to update with the value 2880.
                renderUpdateCommand!!.onUpdateRenderer(2880)
            }
            isRenderPending.set(false)
        }
    }

    override fun startTracking() {
        // Uses the same length guard as resetTracking, since the matrix upload reads 16 floats.
        if (projectionMatrix.size <= 1) return

        GLES20.glUniformMatrix4fv(displayMode, 1, false, projectionMatrix, 0)
        // Mode 6 draws a triangle fan of four vertices from the array buffer and attribute setup
        // that is current at call time.
        GLES20.glDrawArrays(6, 0, 4)
    }

    /*
     * Renders two OpenGL ES 2.0 overlay passes for the map and creates the buffer objects they draw
     * from. The label pass runs in the zoomRange getter. It takes placed labels from labelPlacer under
     * a lock, projects and culls each one, and looks up its icon texture in labelCache and its text
     * texture in mapState. Missing textures are queued, and labels whose textures are found are drawn.
     * The traffic pass in applyZoomRange sets density-based line uniforms, then uploads and draws
     * every CachedMesh2 in cameraList as an interleaved triangle strip. Both passes set modeUniform to
     * their own value and put it back to 0 when they finish.
     */

    var attribLocationColor = 0

    @JvmField
    var texCoordAttrib: Int = 0

    var trafficGapHandle: Int = 0

    /**
     * Receives a per-pass value before each draw: offsetPx or gapOffsetPx in the route loop,
     * borderWidth and fillColor - 4 * shadowWidth in drawRouteLayer, borderColor in drawArrowHead.
     */
    @JvmField
    var dashOffsetUniform: Int = 0

    // Draws the placed labels; returns the count of off-screen labels and of labels needing no further texture work.
    override fun getZoomRange(): Pair<Int, Int>
        {
            // Without camera state or a usable projectionMatrix nothing is drawn, and (0, 0) is
            // returned without asking for another frame.
            if (mapController == null || projectionMatrix.size <= 1) {
                return Pair(0, 0)
            }
            if (!isRotateEnabled) {
                GLES20.glDisableVertexAttribArray(markerCount)
                GLES20.glUniform1i(arrowEnabledUniformLocation, 0)
                GLES20.glUniform1i(modeUniform, 0)
                return Pair(0, 0)
            }
            // The centre of mainLevel's bounds is added to every label position to get world
            // coordinates, and the !! throws if mainLevel is null.
            val centerX = MapSession.levelData!!.bounds.centerX()
            val centerY = MapSession.levelData!!.bounds.centerY()
            // visible counts labels that reach the style lookup, hidden counts labels outside the
            // visVert limits, and settled counts labels needing no new texture work; visible above
            // settled triggers a redraw.
            var visible = 0
            var hidden = 0
            var settled = 0
            GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
            GLES20.glUniform1i(modeUniform, 1)
            // The buffer at frameClock.k[0] feeds attribute markerCount as two floats per
            // vertex for the whole pass.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameClock.k[0])
            GLES20.glVertexAttribPointer(markerCount, 2, GLES20.GL_FLOAT, false, 0, 0)
            GLES20.glEnableVertexAttribArray(markerCount)
            val halfHeight = viewHeight / 2.0f
            // A drawn label above the midline sets flipped, after which further upper-half labels
            // fail visSide until a label passed by the index-count rule toggles it back; a label
            // exactly at halfHeight always fails visSide.
            var flipped = false
            // placeLabels runs while holding the labelPlacer lock, and its boolean result t forces
            // a redraw request on its own.
            val t = synchronized(labelPlacer) {
                labelPlacer.updateLabels(this, matrixHash, textLevel) { label, alpha ->
                    var alpha2 = alpha
                    // High-contrast mode replaces the placer's alpha with 255 before it reaches
                    // the buildingScale uniform.
                    if (isHighContrast) {
                        alpha2 = 255.0f
                    }
                    if (viewMatrix.size <= 1) {
                        return@updateLabels
                    }
                    visible++
                    val bb = (if (isCameraMoving()) label.boundsInfo?.secondaryAttr else label.boundsInfo?.primaryAttr) as? TextStyle2
                        ?: return@updateLabels
                    var newLabel = false
                    val isMoving = isCameraReady()
                    val nb = routes.firstOrNull()
                    // out is true unless a route exists, the camera is ready and intersectsRoute
                    // reports the label's world point as contained in the route; such covered
                    // labels are never drawn.
                    val out = nb == null || !isMoving || !intersectsRoute(0, (nb.links?.size ?: 0) - 1,
                        list = listOf(FloatPoint(label.position.x + centerX, label.position.y + centerY)),
                        route = nb
                    )
                    // Screen position is recomputed only when levelIndex is -1 or differs from
                    // tileCount, and tileCount is then stored in label.level.
                    if (label.level == -1 || label.level != tileCount) {
                        worldToScreenPoint(
                            (label.position.x + centerX),
                            (label.position.y + centerY),
                            label.screenPos
                        )
                        label.level = tileCount
                    }
                    // getCameraTilt() (the view width) and viewHeight act as the upper x and y limits; a label beyond
                    // either is counted as hidden and as settled.
                    val visVert = label.screenPos.x < getCameraTilt() && label.screenPos.y < viewHeight
                    val visSide =
                        if (label.screenPos.y > halfHeight || label.screenPos.y < halfHeight && !flipped) true else false
                    // Example: at zoomLevel exactly 3.0 a type 2 label passes and a type 3 label
                    // does not; all other types always pass.
                    val visType = when (label.type) {
                        2 -> cameraCurrent.zoom <= 3.0f
                        3 -> cameraCurrent.zoom > 3.0f
                        else -> true
                    }
                    // Labels not of type 1 with more than 20 index entries skip every
                    // screen-position test; the others need x > 0, visSide and visVert.
                    val visible2 =
                        if (label.type != 1 && (label.indices?.size ?: 0) > 20) true else label.screenPos.x > 0.0f && visSide && visVert
                    // A label inside the limits but rejected by type, route or side is neither
                    // drawn nor counted as hidden.
                    if (visible2 && out && visType) {
                        if (label.screenPos.y < halfHeight) {
                            flipped = !flipped
                        }
                        // mapOffset is the font size scaled by scaleFactor; it goes into the text
                        // cache key and into cache filling.
                        val mapOffset = bb.fontSize * scaleFactor
                        addTextLabel(label)
                        // The model matrix is just a translation to the label's screen position,
                        // so label vertex data is relative to that anchor.
                        Matrix.setIdentityM(viewMatrix, 0)
                        Matrix.translateM(
                            viewMatrix, 0,
                            label.screenPos.x.toFloat(),
                            label.screenPos.y.toFloat(),
                            0.0f
                        )
                        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, viewMatrix, 0)
                        // texIdx counts textures already cached, and the label is drawn only if it
                        // is at least 1.
                        var texIdx = 0
                        var positionTexture: Int? = null
                        // The icon texture key combines iconName with the atlas key for
                        // KNSDK.fontPOIType; a miss yields null here and is drawn on a later
                        // frame, once the texture is stored.
                        val positionAttr = if (bb.iconName.isNotEmpty()) {
                            val str = bb.iconName
                            val keyType = KNSDK.fontPOIType
                            val unicode = BitmapAtlas.cacheKey(str, keyType)
                            val pattr = stringCacheA?.getTexture("${bb.iconName}_$unicode")
                            if (pattr == null) {
                                newLabel = true
                                var strings: List<String> = emptyList()
                                var fontRegions: List<Int> = emptyList()
                                val attrs = label.boundsInfo
                                if (attrs != null) {
                                    // Both style attributes must be TextStyle2 here, since the
                                    // unchecked casts throw otherwise; a null iconName becomes an
                                    // empty string.
                                    strings = listOf(
                                        (attrs.primaryAttr as TextStyle2).iconName ?: "",
                                        (attrs.secondaryAttr as TextStyle2).iconName ?: ""
                                    )
                                    fontRegions = listOf(
                                        BitmapAtlas.cacheKey(
                                            strings[0],
                                            KNSDK.fontPOIType
                                        ),
                                        BitmapAtlas.cacheKey(
                                            strings[1],
                                            KNSDK.fontPOIType
                                        )
                                    )
                                }
                                if (stringCacheA != null) {
                                    // The key is checked again before rendering, so an entry
                                    // already present is never rendered twice.
                                    if (!stringCacheA!!.contains("${bb.iconName}_$unicode")) {
                                        val a2 = mapController as? com.brisavik.knsdk.display.MeshCacheStore
                                        if (a2 != null) {
                                            val bitmap = a2.queryIconBitmap(
                                                tileSize,
                                                dipConverter.isHighDensity,
                                                isCameraMoving(),
                                                displayType,
                                                strings,
                                                fontRegions,
                                                5, false
                                            )
                                            // A null bitmap leaves the key absent, so the render
                                            // is tried again on the next frame that reaches this
                                            // label.
                                            if (bitmap != null && stringCacheA != null) {
                                                stringCacheA!!.putTexture(
                                                    "${bb.iconName}_$unicode",
                                                    Texture(bitmap)
                                                )
                                            }
                                        }
                                    }
                                }
                            } else {
                                positionTexture = pattr.textureIds[0]
                                texIdx++
                            }
                            pattr
                        } else null
                        val cacheKey = label.textureKey(mapOffset, isCameraMoving())
                        var mapTexture: Int? = null
                        // Only labels with a shape get a text texture; on a miss TextTextureBuilder.build
                        // populates mapState under cacheKey and the label counts as new.
                        val mapAttr = if (label.hasLabel()) {
                            val mapAtlasItem = stringCacheB?.getTexture(cacheKey)
                            if (mapAtlasItem == null) {
                                newLabel = true
                                if (stringCacheB != null) {
                                    TextTextureBuilder.build(
                                        stringCacheB!!,
                                        label,
                                        bb,
                                        cacheKey,
                                        isHighContrast,
                                        mapOffset
                                    )
                                }
                                null
                            } else {
                                mapTexture = mapAtlasItem.textureIds[0]
                                texIdx++
                                mapAtlasItem
                            }
                        } else null
                        if (texIdx > 0) {
                            // The indexed path binds one texture, the icon when present and the
                            // text otherwise, so with both cached only the icon is drawn here.
                            if (label.vertices != null && (positionTexture
                                    ?: mapTexture) != null
                            ) {
                                // Keys combine content hashes with cacheKey and 40, for example
                                // "123_abc_40". Labels with equal data share one interned buffer
                                // entry in labelBufferCache.
                                val positionKey = label.vertices?.contentHashCode().toString() +
                                        "_" + cacheKey + '_' + 40
                                val indexKey =
                                    label.indices?.contentHashCode().toString() + '_' + cacheKey + '_' + 40
                                updateAttribute(this,
                                    getBufferCache(),
                                    positionKey.intern(),
                                    frameClock.indexBuffer,
                                    label.vertices!!
                                )
                                GLES20.glVertexAttribPointer(
                                    positionAttribLocation,
                                    2,
                                    GLES20.GL_FLOAT,
                                    false,
                                    0,
                                    0
                                )
                                GLES20.glBindTexture(
                                    GLES20.GL_TEXTURE_2D,
                                    positionTexture ?: mapTexture!!
                                )
                                GLES20.glUniform1f(buildingScale, alpha2)
                                // The index data is uploaded just before glDrawElements, which
                                // reads shortData.size unsigned shorts from offset 0.
                                updateShortData(
                                    getBufferCache(),
                                    indexKey.intern(),
                                    frameClock.indexBuffer,
                                    label.indices!!,
                                    1L
                                )
                                GLES20.glDrawElements(
                                    GLES20.GL_TRIANGLES,
                                    label.indices!!.size,
                                    GLES20.GL_UNSIGNED_SHORT,
                                    0
                                )
                                frameClock.unbind()
                            } else {
                                // rawValues holds two four-vertex quads: vertices 0 to 3 carry the
                                // icon fan and 4 to 7 the text fan. Each quad is drawn only if its
                                // texture is cached.
                                val raw = label.vertBuffer
                                val rawKey = "${cacheKey}_${40}"
                                updateAttribute(this,
                                    getBufferCache(),
                                    rawKey.intern(),
                                    frameClock.indexBuffer,
                                    raw
                                )
                                GLES20.glVertexAttribPointer(
                                    positionAttribLocation,
                                    2,
                                    GLES20.GL_FLOAT,
                                    false,
                                    0,
                                    0
                                )
                                if (positionAttr != null) {
                                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, positionAttr.textureIds[0])
                                    GLES20.glUniform1f(buildingScale, alpha2)
                                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4)
                                    frameClock.unbind()
                                }
                                if (mapAttr != null) {
                                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mapAttr.textureIds[0])
                                    GLES20.glUniform1f(buildingScale, alpha2)
                                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 4, 4)
                                    frameClock.unbind()
                                }
                            }
                        }
                    } else if (!visVert) {
                        hidden++
                    }
                    // A label counts as settled if it caused no new texture work this frame or
                    // lies beyond the visVert limits.
                    if (!newLabel || !visVert) {
                        settled++
                    }
                }
            }
            // The marker attribute and the arrow and mode uniforms are reset so later passes start
            // from the default shader state.
            GLES20.glDisableVertexAttribArray(markerCount)
            GLES20.glUniform1i(arrowEnabledUniformLocation, 0)
            GLES20.glUniform1i(modeUniform, 0)
            // Ask for another frame while some labels still wait for their textures
            if (visible > settled || t) {
                renderUpdateCommand?.onUpdateRenderer(1920)
            }
            // The first value is the hidden count and the second the settled count.
            return Pair(hidden, settled)
        }

    // Draws the traffic meshes
    override fun applyZoomRange() {
        if (this.mapController == null || this.projectionMatrix.size <= 1) {
            return
        } else {
            // Example: with baseScale 2 on a high-density screen where dipToPixel(0.5) returns
            // 1.5, scale1 = 3 × 1.5 × 2 = 9; baseScale is raised to at least 3.
            val scale1 = Math.max(this.baseScale, 3.0f) * this.dipConverter.dipToPixel(0.5f) * (if (!this.dipConverter.isHighDensity && !this.dipConverter.isLargeScreen) 0.5f else 2.0f)
            // On screens that are neither high density nor large, scale2 uses dipToPixel(0.3)
            // halved; otherwise it uses dipToPixel(minTilt) unscaled, with baseScale raised to at
            // least 1.
            val scale2 = Math.max(this.baseScale, 1.0f) * this.dipConverter.dipToPixel(if (!this.dipConverter.isHighDensity && !this.dipConverter.isLargeScreen) 0.3f else this.minTilt) * (if (!this.dipConverter.isHighDensity && !this.dipConverter.isLargeScreen) 0.5f else 1.0f)
            GLES20.glUniform1i(this.modeUniform, 2)
            GLES20.glUniform1f(this.trafficGapHandle, scale1)
            GLES20.glUniform1f(this.dashOffsetUniform, scale2)
            GLES20.glEnableVertexAttribArray(this.layerCount)
            GLES20.glEnableVertexAttribArray(this.attribLocationColor)
            GLES20.glEnableVertexAttribArray(this.texCoordAttrib)
            // projectionMatrix is overwritten with a translation to the centre of subLevel's
            // bounds and sent to the displayMode uniform; the !! throws if subLevel is null.
            Matrix.setIdentityM(this.projectionMatrix, 0)
            val centerX = MapSession.levelData!!.bounds.centerX().toFloat()
            val centerY = MapSession.levelData!!.bounds.centerY().toFloat()
            Matrix.translateM(this.projectionMatrix, 0, centerX, centerY, 0.0f)
            GLES20.glUniformMatrix4fv(this.displayMode, 1, false, this.projectionMatrix, 0)

            val meshes = this.cameraList
            if (meshes != null) {
                for (mesh in meshes) {
                    // Every entry of cameraList must be a CachedMesh2, because the cast throws
                    // otherwise.
                    val trafficMesh = mesh as CachedMesh2
                    val data = trafficMesh.vertexData
                    if (data != null) {
                        // Vertex bytes are uploaded under meshKey in trafficBufferCache before the
                        // attribute pointers read from offset 0 of the bound buffer.
                        uploadBytes(trafficLayer, trafficMesh.meshKey, 0, this.frameClock.trafficHandles, GLES20.GL_ARRAY_BUFFER, data, -1L)
                        // Each 36-byte vertex holds columnCount at bytes 0 to 7, texCoordAttrib at
                        // 8, attribLocationColor at 16 and a three-float layerCount at 24. For
                        // example, 3600 bytes give 100 vertices.
                        GLES20.glVertexAttribPointer(this.columnCount, 2, GLES20.GL_FLOAT, false, 36, 0)
                        GLES20.glVertexAttribPointer(this.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 36, 2 shl 2)
                        GLES20.glVertexAttribPointer(this.attribLocationColor, 2, GLES20.GL_FLOAT, false, 36, 4 shl 2)
                        GLES20.glVertexAttribPointer(this.layerCount, 3, GLES20.GL_FLOAT, false, 36, 6 shl 2)
                        // 9 floats of 4 bytes per vertex
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (trafficMesh.vertexData!!.size shr 2) / 9)
                    }
                }
            }
            // The attributes enabled above are disabled, and the array buffer and mode are reset
            // so the label pass starts clean.
            GLES20.glDisableVertexAttribArray(this.layerCount)
            GLES20.glDisableVertexAttribArray(this.attribLocationColor)
            GLES20.glDisableVertexAttribArray(this.texCoordAttrib)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
            GLES20.glUniform1i(this.modeUniform, 0)
        }
    }

    // Creates the GL buffer objects
    override fun onTouchReleased() {
        // glGenBuffers fills the whole vertexHandles array, and binding each name for the first
        // time creates its buffer object; the loop needs at least 2560 handles.
        GLES20.glGenBuffers(this.frameClock.vertexHandles.size, this.frameClock.vertexHandles, 0)

        for (index in 0 until 2560) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.frameClock.vertexHandles[index])
        }

        // Unbinding keeps later uploads from landing in the last buffer created here.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        // The index handles are also bound to GL_ARRAY_BUFFER for creation; the loop needs at
        // least 8 of them.
        GLES20.glGenBuffers(this.frameClock.indexHandles.size, this.frameClock.indexHandles, 0)

        for (index in 0 until 8) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.frameClock.indexHandles[index])
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        // The label handles are created the same way; the loop needs at least 3 of them.
        GLES20.glGenBuffers(this.frameClock.labelHandles.size, this.frameClock.labelHandles, 0)

        for (index in 0 until 3) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.frameClock.labelHandles[index])
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /*
     * Draws the visible map ground objects (segment polylines, polygons, circles and plain polylines)
     * with OpenGL ES 2.0, using one shader program whose mode, texture and width uniforms change per
     * object type. The shared base buffer feeds the tileOffsetX attribute for the whole pass. Each
     * object's arrays are uploaded through MapRenderer.updateAttribute under string keys built from
     * the object's vertex key and a suffix. The color attribute at viewHeightAttribLocation switches
     * between a constant value and a per-vertex array, so each branch must leave it disabled or reset
     * for the next object.
     */

    override fun stopAnimation() {
        // With no resources or no ground objects, it returns before touching any GL state.
        mapController ?: return
        val objects: List<KNMapGroundObjectConstants> = getGroundObjects()
        if (objects.isEmpty()) {
            return
        }
        GLES20.glDisableVertexAttribArray(tileOffsetX)
        Matrix.setIdentityM(viewMatrix, 0)
        val viewMatrix2 = viewMatrix
        // Both calls need an active MapSession; the !! throws if there is none. The view matrix
        // becomes a translation to the centre of the session bounds.
        val fCenterX = MapSession.levelData!!.bounds.centerX()
        val fCenterY = MapSession.levelData!!.bounds.centerY()
        Matrix.translateM(viewMatrix2, 0, fCenterX.toFloat(), fCenterY.toFloat(), 0f)
        GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)
        frameClock.unbind()
        val scaleFactor = baseScale
        val dashScale = density * scaleFactor
        // The first base buffer id is bound as GL_ARRAY_BUFFER, and tileOffsetX reads two GL_FLOAT
        // values per vertex from it. It stays enabled for the whole loop and is disabled only at
        // the end.
        val vbos = frameClock.baseBufferIds
        GLES20.glBindBuffer(34962, vbos[0])
        GLES20.glVertexAttribPointer(tileOffsetX, 2, 5126, false, 0, 0)
        GLES20.glEnableVertexAttribArray(tileOffsetX)
        // Visible objects are copied into a separate list first, so the draw loop works on a
        // snapshot taken at this moment.
        val destination = ArrayList<KNMapGroundObjectConstants>()
        for (element in objects) {
            if (element.innerIsVisible) {
                destination.add(element)
            }
        }
        for (obj in destination) {
            if (obj is KNMapSegmentPolyline) {
                val segPoly = obj
                // The identity matrix set here is not re-translated for later objects, so it stays
                // in effect for the rest of this pass.
                Matrix.setIdentityM(viewMatrix, 0)
                GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)
                GLES20.glUniform1i(modeUniform, 3)
                GLES20.glUniform1i(useTextureUniform, 1)
                GLES20.glUniform1f(alphaUniformLocation, 1.0f)
                GLES20.glEnableVertexAttribArray(texCoordAttrib)
                val lineWidthPx = dipConverter.toPixel(segPoly.lineWidth)
                val strokeWidthPx = dipConverter.toPixel(segPoly.strokeLineWidth)
                // Both widths are scaled by density times the current scale. For example,
                // lineWidthPx 10, strokeWidthPx 4 and a dashScale of 2 give an inner width of 20
                // and an outer width of 28.
                val innerWidth = dashScale * lineWidthPx
                val outerWidth = (lineWidthPx + strokeWidthPx) * dashScale
                val widthDifference = (segPoly.lineWidth - segPoly.strokeLineWidth) * dashScale
                val mapLayer2 = "${segPoly.innerVtxKey}_10".intern()
                // The buffer interleaves four floats per vertex (stride 16 bytes): a 2-float
                // position at offset 0 and a 2-float texture coordinate at offset 8.
                MapRenderer.updateAttribute(this, poiLayer, mapLayer2, frameClock.objectBufferIds, segPoly.vertexBuffer)
                GLES20.glVertexAttribPointer(viewWidthAttribLocation, 2, 5126, false, 16, 0)
                GLES20.glVertexAttribPointer(texCoordAttrib, 2, 5126, false, 16, 8)
                GLES20.glDisableVertexAttribArray(viewHeightAttribLocation)
                GLES20.glVertexAttrib1f(widthAttribLocation, 1.0f)
                // Outer (stroke) pass
                val strokeStrokeColor = segPoly.innerLineStrokeColor
                if (strokeStrokeColor != null) {
                    // While its array is disabled, the color attribute takes this constant for
                    // every vertex. If the stroke color is null, the previous constant remains.
                    GLES20.glVertexAttrib4f(viewHeightAttribLocation, strokeStrokeColor[0], strokeStrokeColor[1], strokeStrokeColor[2], strokeStrokeColor[3])
                }
                GLES20.glVertexAttrib1f(widthAttribLocation, 1.0f)
                // The outer width is passed first so the stroke pass draws wider than the fill
                // that follows it. Both passes draw GL_TRIANGLES over size/4 - 6 vertices; a
                // 48-float buffer gives 12 vertices, of which 6 are drawn.
                GLES20.glUniform1f(dashOffsetUniform, outerWidth)
                GLES20.glDrawArrays(4, 0, segPoly.vertexBuffer.size / 4 - 6)
                GLES20.glDisableVertexAttribArray(viewHeightAttribLocation)
                // Inner line pass, with per-vertex colors when available
                if (segPoly.lineColorVtx != null && !segPoly.isSingleLine) {
                    val lineColorVtx = segPoly.lineColorVtx
                    if (lineColorVtx != null) {
                        GLES20.glEnableVertexAttribArray(viewHeightAttribLocation)
                        val mapLayer3 = "${segPoly.innerColorVtxKey}_30".intern()
                        MapRenderer.updateAttribute(this, poiLayer, mapLayer3, frameClock.objectBufferIds, lineColorVtx)
                        GLES20.glVertexAttribPointer(viewHeightAttribLocation, 3, 5126, false, 0, 0)
                    }
                } else {
                    val lineColor = segPoly.innerLineColor
                    if (lineColor != null) {
                        GLES20.glVertexAttrib4f(viewHeightAttribLocation, lineColor[0], lineColor[1], lineColor[2], lineColor[3])
                    }
                }
                GLES20.glVertexAttrib1f(widthAttribLocation, 1.0f)
                GLES20.glUniform1f(dashOffsetUniform, innerWidth)
                GLES20.glDrawArrays(4, 0, segPoly.vertexBuffer.size / 4 - 6)
                // Mode 0 is restored, the color array is disabled and a white constant is set, so
                // objects drawn later do not inherit this polyline's state.
                GLES20.glUniform1i(modeUniform, 0)
                GLES20.glDisableVertexAttribArray(viewHeightAttribLocation)
                GLES20.glVertexAttrib4f(viewHeightAttribLocation, 1.0f, 1.0f, 1.0f, 1.0f)
                if (!segPoly.isPatternPolygon) {
                    GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
                    try {
                        val viewMatrix3 = viewMatrix
                        val ctx = baseScale
                        val program = textLevel
                        val buffer = getScreenBounds()
                        // The last argument is true only when the display scale differs from 1.
                        // Any exception from the arrow drawing is printed and does not stop the
                        // loop.
                        val chk = dipConverter.displayScale() == 1.0f
                        segPoly.updateToInLinePatternArrow(viewMatrix3, innerWidth, this, ctx, program, buffer, true xor chk)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                GLES20.glUniform1i(arrowEnabledUniformLocation, 0)
                continue
            }
            // Polygons and circles share this branch; any other non-polyline type is skipped.
            if (obj !is KNMapPolyline) {
                val isPolygon = obj is KNMapPolygon
                val vertices: FloatArray
                if (isPolygon) {
                    vertices = (obj as KNMapPolygon).vertexBuffer
                } else {
                    if (obj !is KNMapCircle) {
                        continue
                    }
                    vertices = obj.vertexBuffer
                }
                // Objects with no vertices, or a vertex key of -1, are skipped before anything is
                // uploaded.
                if (vertices.isEmpty() || obj.innerVtxKey == -1) {
                    continue
                }
                val mapLayer5 = "${obj.innerVtxKey}_10".intern()
                MapRenderer.updateAttribute(this, poiLayer, mapLayer5, frameClock.objectBufferIds, vertices)
                GLES20.glVertexAttribPointer(viewWidthAttribLocation, 2, 5126, false, 0, 0)
                val fillColor = if (isPolygon) {
                    (obj as KNMapPolygon).innerFillColor
                } else {
                    (obj as KNMapCircle).innerFillColor
                }
                val viewHeightAttribLocation4 = viewHeightAttribLocation
                // A null fill color falls back to fully transparent black.
                GLES20.glVertexAttrib4fv(viewHeightAttribLocation4, fillColor ?: floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f), 0)
                val indexBuffer: IntArray
                if (isPolygon) {
                    indexBuffer = (obj as KNMapPolygon).indexBuffer
                } else {
                    if (obj !is KNMapCircle) {
                        continue
                    }
                    indexBuffer = obj.indexBuffer
                }
                // The fill needs at least one triangle, so at least 3 indices are required.
                // Indices are uploaded under the _11 key and read as GL_UNSIGNED_INT.
                if (indexBuffer.size >= 3) {
                    val mapLayer6 = "${obj.innerVtxKey}_11".intern()
                    MapRenderer.updateAttribute(this, poiLayer, mapLayer6, frameClock.objectBufferIds, indexBuffer)
                    GLES20.glDrawElements(4, indexBuffer.size, 5125, 0)
                }
                GLES20.glVertexAttrib4fv(
                    viewHeightAttribLocation,
                    if (isPolygon) (obj as KNMapPolygon).innerLineColor else (obj as KNMapCircle).innerLineColor,
                    0
                )
                val strokeWidth = if (isPolygon) {
                    (obj as KNMapPolygon).strokeWidth
                } else {
                    (obj as KNMapCircle).strokeWidth
                }
                if (strokeWidth > 0.0f) {
                    // getZoomLevel2() acts as a lower bound on the converted stroke width.
                    val lineWidth = Math.max(dipConverter.toLineWidth(strokeWidth), minLineWidth)
                    val lineIndexBuffer = if (isPolygon) {
                        (obj as KNMapPolygon).lineIndexBuffer
                    } else {
                        (obj as KNMapCircle).lineIndexBuffer
                    }
                    if (lineIndexBuffer.size >= 2) {
                        // This key is built from the array's hashCode. On the JVM that hash is
                        // identity-based, so a new lineIndexBuffer array produces a new key.
                        val mapLayer7 = "${lineIndexBuffer.hashCode()}_12".intern()
                        MapRenderer.updateAttribute(this, poiLayer, mapLayer7, frameClock.objectBufferIds, lineIndexBuffer)
                        GLES20.glLineWidth(lineWidth)
                        GLES20.glVertexAttrib4fv(
                            viewHeightAttribLocation,
                            if (isPolygon) (obj as KNMapPolygon).innerLineColor else (obj as KNMapCircle).innerLineColor,
                            0
                        )
                        // The outline is drawn as GL_LINE_LOOP over the line indices, which closes
                        // the shape back to its first vertex.
                        GLES20.glDrawElements(2, lineIndexBuffer.size, 5125, 0)
                        GLES20.glBindBuffer(34962, 0)
                    }
                }
                continue
            }
            // Keep the guide line anchored at the user's position while the angle is fixed
            val location: KNMapUserLocation? = userLocation
            if (location != null && location.isFixAngle) {
                // When there is no guide line or it has no points, (0, 0) is used for the
                // comparison. The first point is updated only when it differs from the user's
                // coordinate.
                val firstPoint = location.guideLine?.position?.firstOrNull() ?: FloatPoint(0.0f, 0.0f)
                if (firstPoint != location.coordinate) {
                    userLocation?.guideLine?.firstPositionUpdate(location.coordinate)
                }
            }
            val mapLayer4 = "${obj.innerVtxKey}_10".intern()
            val cursor2x3 = frameClock.objectBufferIds
            val poly = obj
            MapRenderer.updateAttribute(this, poiLayer, mapLayer4, cursor2x3, poly.vertexBuffer)
            GLES20.glVertexAttribPointer(viewWidthAttribLocation, 2, 5126, false, 0, 0)
            GLES20.glLineWidth(Math.max(dipConverter.toLineWidth(poly.lineWidth), minLineWidth))
            GLES20.glVertexAttrib4fv(viewHeightAttribLocation, poly.innerLineColor, 0)
            // The polyline is drawn as GL_LINE_STRIP, or as GL_LINE_LOOP when it has fewer than 3
            // positions. The vertex count is size/2 because each vertex here is a tightly packed
            // 2-float position.
            val vboVertCount = poly.position.size
            var drawMode = 3
            if (vboVertCount < 3) {
                drawMode = 2
            }
            GLES20.glDrawArrays(drawMode, 0, poly.vertexBuffer.size / 2)
            GLES20.glBindBuffer(34962, 0)
        }
        // The shared attribute is disabled and the array buffer is unbound, so later drawing
        // starts without this pass's bindings.
        GLES20.glDisableVertexAttribArray(tileOffsetX)
        GLES20.glBindBuffer(34962, 0)
    }

    /*
     * Draws a navigation route line and its arrow head with one OpenGL ES 2.0 shader program, on top
     * of the base MapRenderer. onSurfaceCreated compiles and links the program, caches its attribute
     * and uniform locations, sets blend, cull and default uniform state, and then calls
     * flushRenderQueue to create every GL buffer object and upload the static vertex and colour data.
     * onSurfaceChanged, updateProjection2 and updateViewMatrices push the Ortho, Projection and Camera
     * matrices into that program whenever the base class recomputes them. setSuspended draws the route
     * each frame: it binds texture coordinates, computes scaled widths and calls drawRouteLayer and
     * then drawArrowHead.
     */

    /**
     * This field and the ones below hold shader uniform and attribute locations filled in by
     * onSurfaceCreated; each stays 0 until that method runs, and stays unchanged if linking fails.
     */
    var colorUniform: Int = 0

    var textureHandle: Int = 0

    var cameraHandle: Int = 0

    var projectionHandle: Int = 0

    var orthoHandle: Int = 0

    var textureSlotUniform: Int = 0

    /**
     * Location of the "TrafficGapVector" vertex attribute.
     */
    var trafficGapVectorAttrib: Int = 0

    /**
     * Holds the "TrafficWidthVector" attribute location despite its name; setSuspended disables
     * this array after drawing.
     */
    var currentStageId: Int = 0

    /**
     * Generates the GL buffer objects of every buffer group and binds each of them once,
     * either as an array buffer or as an element buffer.
     *
     * The first buffers of the route, colour and line groups also get their static
     * vertex data uploaded here.
     */
    override fun flushRenderQueue()
    {
        // Every buffer group below is an IntArray of names on frameClock that glGenBuffers fills
        // in place; binding each generated name is what makes GL create the object behind it.
        val bufferObject = this.frameClock
        GLES20.glGenBuffers(bufferObject.primaryMeshBuffers.size, bufferObject.primaryMeshBuffers, 0)

        // The first 1028 names become vertex array buffers and the next 1028 become index buffers,
        // so primaryMeshBuffers must hold at least 2056 entries or the second loop throws.
        for (index in 0..<1028)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.primaryMeshBuffers[index]
            )
        }

        // Unbinding after each group keeps a later glBufferData or attribute pointer from landing
        // on the last buffer bound here.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        for (index in 1028..<2056)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                bufferObject.primaryMeshBuffers[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.primaryAttributeBuffers.size, bufferObject.primaryAttributeBuffers, 0)

        for (element in bufferObject.primaryAttributeBuffers)
        {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, element)
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.secondaryMeshBuffers.size, bufferObject.secondaryMeshBuffers, 0)

        // The secondary mesh group uses the same split as the primary one: 1028 vertex buffers
        // followed by 1028 index buffers.
        for (index in 0..<1028)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.secondaryMeshBuffers[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        for (index in 1028..<2056)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferObject.secondaryMeshBuffers[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.secondaryAttributeBuffers.size, bufferObject.secondaryAttributeBuffers, 0)

        for (destination in bufferObject.secondaryAttributeBuffers)
        {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, destination)
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.largeMeshBuffers.size, bufferObject.largeMeshBuffers, 0)

        for (destination in bufferObject.largeMeshBuffers)
        {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, destination)
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // Every large mesh buffer has already been bound as an array buffer; indices 1028 to 4111
        // are also bound as element buffers, so this array needs at least 4112 entries.
        for (index in 1028..<4112)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                bufferObject.largeMeshBuffers[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.routeTexCoordBuffers.size, bufferObject.routeTexCoordBuffers, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferObject.routeTexCoordBuffers[0])
        // Rewinding to position 0 makes glBufferData read the vertex data from its start. The size
        // is capacity times 4 bytes per float, so 512 floats upload 2048 bytes; a null buffer
        // gives a size of 4 bytes.
        this.vertexBuffer?.position(0)

        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            (this.vertexBuffer?.capacity() ?: 1) * 4,
            this.vertexBuffer, GLES20.GL_STATIC_DRAW
        )

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.routeAuxBuffers.size, bufferObject.routeAuxBuffers, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferObject.routeAuxBuffers[0])
        // Rewound like vertexBuffer before its upload into the first auxiliary route buffer.
        this.normalBuffer?.position(0)

        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER, this.normalBuffer?.capacity() ?: 4,
            this.normalBuffer,
            GLES20.GL_STATIC_DRAW
        )

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // Only the first texture coordinate buffer receives data here; the other 255 are created
        // empty.
        for (index in 1..<256)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.routeTexCoordBuffers[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.secondaryColorBuffers.size, bufferObject.secondaryColorBuffers, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferObject.secondaryColorBuffers[0])
        // The first secondary colour buffer gets the static colour data, sized at 4 bytes per
        // float in the same way as the vertex data.
        this.colorBuffer2?.position(0)

        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            (this.colorBuffer2?.capacity() ?: 1) * 4, this.colorBuffer2, GLES20.GL_STATIC_DRAW
        )

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        for (index in 1..<256)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER, bufferObject.secondaryColorBuffers[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        // Indices 0 to 2559 are bound as array buffers, so tOper needs at least 2560 entries; the
        // loop after that binds indices from 512 to the end as element buffers.
        GLES20.glGenBuffers(bufferObject.tOper.size, bufferObject.tOper, 0)

        for (index in 0..<2560)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER, bufferObject.tOper[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        for (index in 512..<bufferObject.tOper.size)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                bufferObject.tOper[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.tilePool.size, bufferObject.tilePool, 0)

        for (index in 0..<8)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER, bufferObject.tilePool[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.arrowNormals.size, bufferObject.arrowNormals, 0)

        for (index in 0..<512)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER, bufferObject.arrowNormals[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.descriptorSetLayouts.size, bufferObject.descriptorSetLayouts, 0)

        for (index in 0..<64)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.descriptorSetLayouts[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.streamBuffers.size, bufferObject.streamBuffers, 0)
        // Only the first stream buffer is bound, so the others remain reserved names without
        // objects until some other code binds them.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferObject.streamBuffers[0])

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.buildingFaceBuffers.size, bufferObject.buildingFaceBuffers, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferObject.buildingFaceBuffers[0])

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.trafficTextures.size, bufferObject.trafficTextures, 0)

        for (index in 0..<4)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER, bufferObject.trafficTextures[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.cloudBufferList.size, bufferObject.cloudBufferList, 0)

        for (index in 0..<4)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.cloudBufferList[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.geometryBufferList.size, bufferObject.geometryBufferList, 0)

        for (index in 0..<256)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.geometryBufferList[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.lines.size, bufferObject.lines, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferObject.lines[0])
        // The first line buffer gets the colour data from colorBuffer, at 4 bytes per float.
        this.colorBuffer?.position(0)

        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            (this.colorBuffer?.capacity() ?: 1) * 4,
            this.colorBuffer, GLES20.GL_STATIC_DRAW
        )

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // Geometry buffers from index 256 onward serve as index buffers, matching the 256 vertex
        // buffers bound just above.
        for (index in 256..<bufferObject.geometryBufferList.size)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferObject.geometryBufferList[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.name.size, bufferObject.name, 0)

        for (index in 0..<256)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.name[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // Same split as the geometry group: 256 vertex buffers, and every remaining name becomes
        // an index buffer.
        for (index in 256..<bufferObject.name.size)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                bufferObject.name[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    override fun setSuspended(isBusy: Boolean)
    {
        // Nothing is drawn without a render surface or with fewer than two view matrix bytes.
        if (this.mapController == null || this.viewMatrix2.size <= 1)
        {
            return
        }

        // runBlocking holds the GL thread until fetchFlaggedListRequest returns, so a slow fetch delays
        // this frame.
        val flaggedList: List<*> = runBlocking()
        { fetchFlaggedListRequest(routeController, isBusy) ?: emptyList() }

        // The route is skipped when it has no flagged entries or no vertices for this busy state.
        if (flaggedList.isEmpty() || routeController.vertices(isBusy) == null)
        {
            return
        }

        val routeLayer: RouteArrowLayer = routeController
        // Only the arrow bitmap's state is checked. Once it is recycled, later frames skip this
        // block, so the five route bitmaps are marked and recycled only once.
        if (!routeLayer.arrowBitmap.bitmap.isRecycled())
        {
            routeLayer.arrowBitmap.upload(true)
            routeLayer.tailBitmap.upload(true)
            routeLayer.tailOnlyBitmap.upload(true)
            routeLayer.tailShadowBitmap.upload(true)
            routeLayer.arrowShadowBitmap.upload(true)

            routeLayer.arrowBitmap.bitmap.recycle()
            routeLayer.tailBitmap.bitmap.recycle()
            routeLayer.tailOnlyBitmap.bitmap.recycle()
            routeLayer.tailShadowBitmap.bitmap.recycle()
            routeLayer.arrowShadowBitmap.bitmap.recycle()
        }


        // Texture coordinates come from the first route texture coordinate buffer, uploaded in
        // flushRenderQueue, as two tightly packed floats per vertex starting at byte 0.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.frameClock.routeTexCoordBuffers[0])
        GLES20.glVertexAttribPointer(this.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, 0)
        GLES20.glEnableVertexAttribArray(this.texCoordAttrib)
        // Depth testing is on only while the route and arrow are drawn and is switched off again
        // at the end of this method.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)

        // Each width in the first pair from getRouteLineWidths is multiplied by scale and
        // baseScale; with a first value of 10, scale 2 and baseScale 1.5, glWidth is 30.
        val scaledWidths =
            ((this.getRouteLineWidths(isBusy).first().first * this.density) * this.baseScale) to ((this.getRouteLineWidths(isBusy)
                .first().second
                    * this.density) * this.baseScale)

        val glWidth = scaledWidths.first
        val widthValue = scaledWidths.second
        val arrowWidth = this.lineWidth
        val arrowHeight = glWidth
        // The arrow length is 70 percent of the scaled width, so a width of 30 gives 21.
        val arrowLength = arrowHeight * 0.7f
        // The line width is divided by 3, clamped to at least 1 and then scaled; a line width of
        // 12 gives 4 times 2.5, which is 10, while a width of 2 clamps to 1 and gives 2.5.
        val tailWidth = max(1f, arrowWidth / 3f) * 2.5f
        // Computed like tailWidth with a factor of 2.51, so a line width of 12 gives 10.04.
        val tailRadius = max(1f, this.lineWidth / 3f) * 2.51f


        // The route body is drawn before the arrow head, so the arrow is blended over the line.
        this.drawRouteLayer(
            isBusy,
            routeLayer.useNewShader,
            arrowHeight,
            arrowHeight,
            widthValue,
            tailWidth,
        )
        this.drawArrowHead(
            isBusy,
            arrowLength,
            tailRadius,
        )


        // These uniforms go back to 0 and the two attribute arrays are disabled so that later
        // draws with this program do not inherit the route's texture and vertex type state.
        GLES20.glUniform1i(arrowEnabledUniformLocation, 0)
        GLES20.glUniform1i(modeUniform, 0)
        GLES20.glUniform1i(textureSlotUniform, 0)
        GLES20.glDisableVertexAttribArray(this.texCoordAttrib)
        GLES20.glDisableVertexAttribArray(this.currentStageId)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    }

    override fun updateProjection2(isBusy: Boolean)
    {
        // The base class recomputes modelMatrix first; it is then sent to the shader's
        // "Projection" uniform.
        super.updateProjection2(isBusy)

        val matrix = this.modelMatrix
        // glUniformMatrix4fv reads 16 floats from offset 0, so a shorter array is skipped instead
        // of uploaded.
        if (matrix.size < 16)
        {
            return
        }

        try
        {
            // Any exception from the upload is swallowed, so a failed call leaves the previous
            // matrix in the shader.
            GLES20.glUniformMatrix4fv(this.projectionHandle, 1, false, matrix, 0)
        }
        catch (_: Exception)
        {
        }
    }

    override fun updateViewMatrices()
    {
        // After the base update, viewMatrix2 goes to the "Camera" uniform under the same 16-float
        // guard.
        super.updateViewMatrices()

        val matrix = this.viewMatrix2
        if (matrix.size < 16)
        {
            return
        }

        try
        {
            GLES20.glUniformMatrix4fv(this.cameraHandle, 1, false, matrix, 0)
        }
        catch (_: Exception)
        {
        }
    }

    override fun onSurfaceChanged(gl10: GL10, w: Int, h: Int)
    {
        // The viewport always covers the whole new surface, even when the matrix update below is
        // skipped.
        GLES20.glViewport(0, 0, w, h)
        // The surface size gates updateProjection and onViewportChanged.
        surfaceWidth = w
        surfaceHeight = h

        val matrix = this.viewMatrix
        if (matrix.size < 16)
        {
            // Returning here also skips onViewportChanged, so the Ortho uniform keeps its old
            // value.
            return
        }
        super.onViewportChanged()

        // viewMatrix is read again after onViewportChanged so that the uploaded matrix is the one
        // present after that call.
        val orthoMatrix = this.viewMatrix
        if (orthoMatrix.size >= 16)
        {
            GLES20.glUniformMatrix4fv(this.orthoHandle, 1, false, orthoMatrix, 0)
        }
    }

    override fun onSurfaceCreated(gl10: GL10, eglConfig: EGLConfig)
    {
        // ===============================================================
        // =================== Compile and link shader ===================
        // ===============================================================
        val vertexShaderSource = readRawText(R.raw.kn_vertex_shader)
        // A null from readRawText makes the !! below throw before any GL program state is touched.
        val fragmentShaderSource = readRawText(R.raw.kn_fragment_shader)

        val vertexShader = ShaderCompiler.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource!!)
        val fragmentShader = ShaderCompiler.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource!!)
        val program = ShaderCompiler.linkProgram(vertexShader, fragmentShader)

        // Save ShaderProgram
        this.routeShader = program
        // A program id of 0 means linking failed; returning here leaves every location field at
        // its previous value and skips buffer creation.
        if (this.routeShader == 0)
        {
            return
        }

        ShaderCompiler.validateProgram(this.routeShader)

        // The program must be current before the glUniform calls below, because glUniform writes
        // into the program in use.
        GLES20.glUseProgram(this.routeShader)
        GLES20.glEnable(GLES20.GL_CULL_FACE)
        GLES20.glCullFace(GLES20.GL_BACK)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Standard alpha blending weights each fragment by its source alpha over the existing
        // colour.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Get a handle of attribute variable in the shader program.
        this.positionAttribLocation = GLES20.glGetAttribLocation(this.routeShader, "Position")
        this.trafficGapVectorAttrib = GLES20.glGetAttribLocation(this.routeShader, "TrafficGapVector")
        this.currentStageId = GLES20.glGetAttribLocation(this.routeShader, "TrafficWidthVector")
        this.viewHeightAttribLocation = GLES20.glGetAttribLocation(this.routeShader, "SourceColor")
        this.texCoordAttrib = GLES20.glGetAttribLocation(this.routeShader, "TexCoordIn")
        this.widthAttribLocation = GLES20.glGetAttribLocation(this.routeShader, "ScaleColor")

        // Position is the only attribute array enabled for the lifetime of the surface.
        GLES20.glEnableVertexAttribArray(this.positionAttribLocation)
        GLES20.glDisableVertexAttribArray(this.widthAttribLocation)

        // Get a handle of uniform variable in the shader program.
        this.orthoHandle = GLES20.glGetUniformLocation(this.routeShader, "Ortho")
        this.projectionHandle = GLES20.glGetUniformLocation(this.routeShader, "Projection")
        this.cameraHandle = GLES20.glGetUniformLocation(this.routeShader, "Camera")
        this.displayMode = GLES20.glGetUniformLocation(this.routeShader, "Model")
        this.alphaUniformLocation = GLES20.glGetUniformLocation(this.routeShader, "ScaleAlpha")
        this.trafficGapHandle = GLES20.glGetUniformLocation(this.routeShader, "TrafficGap")
        this.dashOffsetUniform = GLES20.glGetUniformLocation(this.routeShader, "TrafficWidth")
        this.buildingScaleUniform = GLES20.glGetUniformLocation(this.routeShader, "BuildingDegree")
        this.useTextureUniform = GLES20.glGetUniformLocation(this.routeShader, "UseScaleColor")
        GLES20.glGetUniformLocation(this.routeShader, "RemoveRouteLineAlpha")
        this.modeUniform = GLES20.glGetUniformLocation(this.routeShader, "VertexType")
        GLES20.glGetUniformLocation(this.routeShader, "FragmentType")
        this.colorUniform = GLES20.glGetUniformLocation(this.routeShader, "TexChannelColor")
        this.borderWidthUniform = GLES20.glGetUniformLocation(this.routeShader, "RgArrowHeight")
        this.textureHandle = GLES20.glGetUniformLocation(this.routeShader, "Texture")
        this.arrowEnabledUniformLocation = GLES20.glGetUniformLocation(this.routeShader, "UseTexture")
        this.textureSlotUniform = GLES20.glGetUniformLocation(this.routeShader, "FragmentType")
        // drawMode holds the location of the "Time" uniform.
        this.drawMode = GLES20.glGetUniformLocation(this.routeShader, "Time")

        // Two floats take 8 bytes, enough for the minimum and maximum that
        // GL_ALIASED_LINE_WIDTH_RANGE writes.
        val oglVersionBuffer: FloatBuffer = ByteBuffer.allocateDirect(8)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()

        // Supported line width range: minimum at index 0, maximum at index 1.
        GLES20.glGetFloatv(GLES20.GL_ALIASED_LINE_WIDTH_RANGE, oglVersionBuffer)
        this.minLineWidth = oglVersionBuffer.get(0)
        this.maxLineWidth = oglVersionBuffer.get(1)

        // Default state: no scale colour, full alpha, texture unit 0 bound to the "Texture"
        // sampler, and texturing and vertex type both off.
        GLES20.glUniform1i(this.useTextureUniform, 0)
        GLES20.glUniform1f(this.alphaUniformLocation, 1.0f)
        GLES20.glVertexAttrib1f(this.widthAttribLocation, 1.0f)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glUniform1i(this.textureHandle, 0)
        GLES20.glUniform1i(this.arrowEnabledUniformLocation, 0)
        GLES20.glUniform1i(this.modeUniform, 0)

        // Buffer creation runs last, after the program is current, and any exception from it is
        // swallowed so surface creation still completes.
        try
        {
            this.flushRenderQueue()
        }
        catch (_: Exception)
        {
        }
    }

    /*
     * Draws map geometry layers and point-symbol icons with OpenGL ES 2.0, using the MapRenderer base
     * class. addRoutes passes a list of GroundItem to drawRouteTrafficLayers. That method translates a
     * matrix to the centre of the level bounds. Then, for each item, it picks the moving or default
     * style and draws line, parking-area or polygon parts from uploaded vertex and index buffers.
     * setRouteList draws icons for point items from a cached texture, or renders a bitmap and stores
     * it when no texture is cached. setHashData clears the colour and depth buffers, so it has to run
     * before a frame's draws or it erases them.
     */

    /**
     * Center of circles 2 and 3. drawRoute sets it from the last point of the first route, or to
     * (0, 0) when that route has no points.
     */
    lateinit var anchorPoint3: FloatPoint

    /**
     * Draws each item through the branch for its layer type. Items are skipped when they have no
     * style set, when the style's class does not fit the branch, or when they have any other layer
     * type. Every part is drawn with the one matrix uploaded at the start.
     */
    private fun drawRouteTrafficLayers(items: ArrayList<GroundItem>) {
        val projectionMatrix = projectionMatrix
        // With one element or fewer there is no 4x4 matrix to fill, so the method returns before
        // it changes any GL state.
        if (projectionMatrix.size <= 1) {
            return
        }

        // The matrix is reset to identity first, or the translation would add onto whatever the
        // matrix held before.
        Matrix.setIdentityM(projectionMatrix, 0)
        Matrix.translateM(
            this.projectionMatrix, 0,
            MapSession.levelData!!.bounds.centerX().toFloat(), MapSession.levelData!!.bounds.centerY().toFloat(), 0.0f
        )
        // This upload happens once, before the loop, so every part below is drawn with this
        // translation.
        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, this.projectionMatrix, 0)

        val _handle = frameClock.symbolBuilder()
        // begin is called only when the frame clock has a builder.
        _handle?.begin()

        items.forEach {
            // Neither value is changed inside this loop, so once this holds every remaining item
            // is skipped.
            if (textLevel > buildingLevelMax) {
                return@forEach
            }

            val _boundsInfo = it.levelRange ?: return@forEach

            when (it.layerType) {
                GeometryLayerType.LINE -> {
                    // A moving camera picks movingStyle and otherwise defaultStyle. If that style
                    // is not a LineStyle, the whole item is skipped.
                    val style = (if (cameraMoving) _boundsInfo.secondaryAttr else _boundsInfo.primaryAttr) as? LineStyle ?: return@forEach
                    it.geometryParts?.forEach { part ->
                        uploadBytes(labelTexture, part.vertexKey, 0, frameClock.lineBufferIds, GLES20.GL_ARRAY_BUFFER, part.vertexBytes!!, 99L)
                        GLES20.glVertexAttribPointer(columnCount, 2, GLES20.GL_FLOAT, false, 0, 0)

                        // METER widths are divided by meterScale and converted from world units to
                        // pixels, while other widths are dp. Either way the result is at least
                        // minLineWidth: a 0.4 pixel width with a minLineWidth of 1 draws at 1.
                        val lineWidth = if (style.widthType == KNDimensionType.METER) {
                            max(FetchFlaggedListRequest.worldToPixels(style.width / meterScale), minLineWidth)
                        } else {
                            max(FetchFlaggedListRequest.dpToPixels(style.width), minLineWidth)
                        }

                        // The outline is drawn first, wider than the line itself
                        if (style.hasOutline) {
                            // The outline's extra width, in the same unit as the line, is added to
                            // the line width, so the outline stays visible around the narrower
                            // line drawn over it.
                            GLES20.glLineWidth(max(lineWidth + (if (style.widthType == KNDimensionType.METER) {
                                FetchFlaggedListRequest.worldToPixels(style.outlineWidth / meterScale)
                            } else {
                                FetchFlaggedListRequest.dpToPixels(style.outlineWidth)
                            }), minLineWidth))

                            GLES20.glVertexAttrib4fv(layerCount, style.outlineColor, 0)
                            uploadBytes(labelTexture, part.outlineIndexKey, 2, frameClock.lineBufferIds, GLES20.GL_ELEMENT_ARRAY_BUFFER, part.outlineIndexBytes!!, -1L)
                            // The count is half the index array's length: a length of 12 gives 6
                            // indices, which GL_LINES draws as 3 segments.
                            GLES20.glDrawElements(GLES20.GL_LINES, part.outlineIndexBytes!!.size shr 1, GLES20.GL_UNSIGNED_SHORT, 0)

                            frameClock.resetDrawState()
                        }

                        GLES20.glLineWidth(lineWidth)
                        GLES20.glVertexAttrib4fv(layerCount, style.color, 0)
                        // The indices are uploaded again under the same key, so this draw works
                        // whether or not the outline branch ran.
                        uploadBytes(labelTexture, part.outlineIndexKey, 2, frameClock.lineBufferIds, GLES20.GL_ELEMENT_ARRAY_BUFFER, part.outlineIndexBytes!!, -1L)
                        GLES20.glDrawElements(GLES20.GL_LINES, part.outlineIndexBytes!!.size shr 1, GLES20.GL_UNSIGNED_SHORT, 0)

                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
                    }
                }
                GeometryLayerType.PARKING_AREA -> {
                    val style = (if (cameraMoving) _boundsInfo.secondaryAttr else _boundsInfo.primaryAttr) as? ParkingStyle ?: return@forEach

                    it.objects?.forEach parts@ {
                        // Objects that are not a ParkingAreaObject are skipped.
                        val geomTile = it as? ParkingAreaObject ?: return@parts
                        // The lookup by areaType can return null, and the fill and outline steps
                        // below allow for that.
                        val _polygonStyle = style.areaStyles[geomTile.areaType]

                        geomTile.parts?.forEach geom@ { part ->
                            val _verticesBytes = part.vertexBytes
                            // Missing or empty vertex data skips only this part.
                            if (_verticesBytes == null || _verticesBytes.isEmpty()) {
                                return@geom
                            }

                            uploadBytes(carLayer, part.vertexKey, 0, frameClock.polygonBufferIds, GLES20.GL_ARRAY_BUFFER, _verticesBytes, 99L)
                            GLES20.glVertexAttribPointer(columnCount, 2, GLES20.GL_FLOAT, false, 0, 0)
                            // When the area type has no style, the fill colour is all zeros.
                            GLES20.glVertexAttrib4fv(layerCount, _polygonStyle?.fillColor ?: floatArrayOf(0f, 0f, 0f, 0f), 0)
                            val _triangles = part.indexBytes
                            // At least 3 indices are needed to make one triangle. Since the count
                            // is half the array length, a 6-element array draws one triangle.
                            if (_triangles != null && _triangles.size shr 1 >= 3) {
                                uploadBytes(carLayer, part.indexKey, 1, frameClock.polygonBufferIds, GLES20.GL_ELEMENT_ARRAY_BUFFER, _triangles, 99L)
                                GLES20.glDrawElements(GLES20.GL_TRIANGLES, _triangles.size shr 1, GLES20.GL_UNSIGNED_SHORT, 0)
                                frameClock.resetDrawState()
                            }

                            // The outline is drawn only when an area style exists and asks for
                            // one.
                            if (_polygonStyle != null && _polygonStyle.hasOutline) {
                                // Outline widths here are always world units, clamped between
                                // minLineWidth and maxLineWidth. A value above maxLineWidth is cut
                                // down to it.
                                val _lineWidth = max(min(FetchFlaggedListRequest.worldToPixels(_polygonStyle.outlineWidth / meterScale), maxLineWidth), minLineWidth)
                                GLES20.glLineWidth(_lineWidth)
                                GLES20.glVertexAttrib4fv(layerCount, _polygonStyle.outlineColor, 0)
                                val _lines = part.outlineIndexBytes
                                // At least 2 indices are needed to make one segment.
                                if (_lines != null && _lines.size shr 1 >= 2) {
                                    uploadBytes(carLayer, part.outlineIndexKey, 2, frameClock.polygonBufferIds, GLES20.GL_ELEMENT_ARRAY_BUFFER, _lines, 99L)
                                    GLES20.glDrawElements(GLES20.GL_LINES, _lines.size shr 1, GLES20.GL_UNSIGNED_SHORT, 0)
                                    frameClock.resetDrawState()
                                }
                                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
                                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
                            }
                        }
                    }
                }
                GeometryLayerType.POLYGON -> {
                    val style = (if (cameraMoving) _boundsInfo.secondaryAttr else _boundsInfo.primaryAttr) as? PolygonStyle ?: return@forEach

                    // An item with no parts draws nothing.
                    if (it.geometryParts == null) return@forEach
                    it.geometryParts!!.forEach { part ->
                        val _verticesBytes = part.vertexBytes
                        if (_verticesBytes == null || _verticesBytes.isEmpty()) {
                            // Here the label points to the per-part loop, so only this part is
                            // skipped.
                            return@forEach
                        }

                        uploadBytes(carLayer, part.vertexKey, 0, frameClock.polygonBufferIds, GLES20.GL_ARRAY_BUFFER, _verticesBytes, 99L)
                        GLES20.glVertexAttribPointer(columnCount, 2, GLES20.GL_FLOAT, false, 0, 0)
                        GLES20.glVertexAttrib4fv(layerCount, style.fillColor, 0)
                        val _triangles = part.indexBytes
                        if (_triangles != null && _triangles.size shr 1 >= 3) {
                            uploadBytes(carLayer, part.indexKey, 1, frameClock.polygonBufferIds, GLES20.GL_ELEMENT_ARRAY_BUFFER, _triangles, 99L)
                            GLES20.glDrawElements(GLES20.GL_TRIANGLES, _triangles.size shr 1, GLES20.GL_UNSIGNED_SHORT, 0)
                            frameClock.resetDrawState()
                        }

                        if (style.hasOutline) {
                            // This uses the same clamping as the parking outline: world units,
                            // then a value between minLineWidth and maxLineWidth.
                            val _lineWidth = max(min(FetchFlaggedListRequest.worldToPixels(style.outlineWidth / meterScale), maxLineWidth), minLineWidth)
                            GLES20.glLineWidth(_lineWidth)
                            GLES20.glVertexAttrib4fv(layerCount, style.outlineColor, 0)
                            val _lines = part.outlineIndexBytes
                            if (_lines != null && _lines.size shr 1 >= 2) {
                                uploadBytes(carLayer, part.outlineIndexKey, 2, frameClock.polygonBufferIds, GLES20.GL_ELEMENT_ARRAY_BUFFER, _lines, 99L)
                                GLES20.glDrawElements(GLES20.GL_LINES, _lines.size shr 1, GLES20.GL_UNSIGNED_SHORT, 0)
                                frameClock.resetDrawState()
                            }
                        }
                        // Both buffers are unbound after every polygon part, whether or not an
                        // outline was drawn.
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
                        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
                    }
                }
                else -> return@forEach
            }
        }
    }

    /**
     * Empty lists and a null mapController are skipped. The cast is unchecked, so an element that
     * is not a GroundItem fails only when drawRouteTrafficLayers reads it.
     */
    override fun addRoutes(list: ArrayList<*>) {
        if (list.isEmpty() || mapController == null) {
            return
        }
        drawRouteTrafficLayers(list as ArrayList<GroundItem>)
    }

    /**
     * A null value clears to backgroundColor2, including its alpha. Otherwise the first three
     * parsed components are used and alpha is forced to 1, so the clear is opaque.
     */
    override fun setHashData(item: String?) {
        val color: FloatArray
        if (item == null) {
            color = backgroundColor2
        } else {
            val colorFloat = ColorParser.parseColor(item)
            color = floatArrayOf(colorFloat[0], colorFloat[1], colorFloat[2], 1f)
        }
        GLES20.glClearColor(color[0], color[1], color[2], color[3])
        // Depth is cleared along with colour, so anything drawn earlier in the frame is lost.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
    }

    /**
     * Each point item either draws its symbols from a cached texture, or renders and caches its
     * icon bitmap without drawing anything.
     */
    override fun setRouteList(list: ArrayList<*>) {
        // The method makes no GL calls unless the list has items, resources2 exists, viewMatrix
        // has more than one element, and the current level exists and is ready.
        if (list.isEmpty() || mapController == null || viewMatrix.size <= 1) return

        if (MapSession.levelData == null) return

        if (MapSession.levelData != null && !MapSession.levelData!!.isReady()) {
            return
        }

        GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
        // The first quad buffer feeds the attribute at tileOffsetX with two floats per vertex.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameClock.quadBufferIds[0])
        GLES20.glVertexAttribPointer(tileOffsetX, 2, GLES20.GL_FLOAT, false, 0, 0)
        GLES20.glEnableVertexAttribArray(tileOffsetX)

        // This is the same identity-then-translate step as the layer drawing, but on viewMatrix,
        // centred on the current level's bounds and uploaded to displayMode.
        Matrix.setIdentityM(viewMatrix, 0)
        Matrix.translateM(
            viewMatrix, 0,
            MapSession.levelData!!.bounds.centerX().toFloat(), MapSession.levelData!!.bounds.centerY().toFloat(), 0.0f
        )
        GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)

        val sizeFactor = baseScale
        val ratio = appliedPoiRatio
        // Ratios above 0.9 draw at full size. For example, 0.95 gives 1.0, 0.5 halves the icons,
        // and exactly 0.9 stays 0.9.
        val scale = if (ratio > 0.9) 1.0f else ratio

        // Without a symbol builder nothing is drawn. The builder is cleared so that data from an
        // earlier call is not drawn.
        val _builder = frameClock.symbolBuilder() ?: return
        _builder.clear()

        list.forEach { _item ->
            val item = _item as GroundItem

            // Items are skipped when their chosen style is not a PointStyle or when its icon name
            // is empty.
            val style = (if (isCameraMoving()) item.levelRange?.secondaryAttr else item.levelRange?.primaryAttr) as? PointStyle ?: return@forEach
            if (style.iconName().isEmpty()) return@forEach

            val regionMap = BitmapAtlas.regionMap
            val sizedText = BitmapAtlas.cacheKey(style.iconName(), KNPOISize.MEDIUM)

            // Key of the cached icon texture for this style
            val _cacheId = ("${item.levelRange?.hashCode()}_" + dipConverter.isHighDensity.toString() + "_" + displayType + "_" + style.iconName() + "_" + sizedText).intern()
            // The key contains the styleId, density, displayType and icon name. A change to any of
            // them misses the cache and goes to the bitmap path below.
            val _cacheTexture = stringCacheA?.getTexture(_cacheId)

            if (_cacheTexture != null) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _cacheTexture.textureIds[0])
                GLES20.glUniform1f(tileOffsetY, 250.0f)

                // Only the first 250 symbols are drawn
                item.objects?.forEachIndexed { index, mapObject ->
                    if (index <= 249) {
                        // The cast throws if a map object is not a GroundSymbol.
                        val _e = mapObject as SymbolObject
                        if (_e.vertices.size > 1) {
                            // The size is the style's icon width and height times poiScale,
                            // converted to pixels and then multiplied by the clamped ratio.
                            _e.resize(
                                dipConverter.toPixel(style.iconWidth() * sizeFactor) * scale,
                                dipConverter.toPixel(style.iconHeight() * sizeFactor) * scale
                            )

                            _builder.addVertices(5, _e.vertices)
                            // Each vertex has two values, so 8 values give 4 vertices and the
                            // indices 0, 1, 2, 3.
                            val _size = _e.vertices.size / 2
                            val indices = ShortArray(_size)
                            for (i2 in 0 until _size) {
                                indices[i2] = i2.toShort()
                            }

                            _builder.addIndices(indices)
                            _builder.advance(_e.vertices.size)
                        }
                    } else {
                        // This skips only the current symbol; the loop still walks the remaining
                        // objects without adding them.
                        return@forEachIndexed
                    }
                }

                // The tags contain the vertex count, the item key and the scale, so a change in
                // any of them uploads under a new tag. The two tags differ only in their last
                // number, which keeps the vertex and index uploads apart.
                val wpTag = "${viewId}_${displayType}_${frameClock.vertexCount()}_${item.hashCode()}_${scale}_70".intern()
                val wpDistanceTag = "${viewId}_${displayType}_${frameClock.vertexCount()}_${item.hashCode()}_${scale}_75".intern()

                // Only the first vertexCount entries of vertexData are uploaded.
                val verts = frameClock.vertexData().copyOfRange(0, frameClock.vertexCount())
                if (verts.isNotEmpty()) {
                    MapRenderer.updateAttribute(this, trafficLayer, wpTag, frameClock.symbolBufferIds, verts)
                    GLES20.glVertexAttribPointer(viewWidthAttribLocation, 2, GLES20.GL_FLOAT, false, 0, 0)

                    val indices = _builder.indices()

                    // Nothing is drawn unless there are at least three indices, enough for one
                    // triangle.
                    if (indices.size >= 3) {
                        MapRenderer.updateAttribute(this, trafficLayer, wpDistanceTag, frameClock.symbolBufferIds, indices)
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.size, GLES20.GL_UNSIGNED_SHORT, 0)
                    }
                }

                // The builder and the ground layer draw state are reset after each item, so the
                // next item starts empty.
                _builder.clear()
                _builder.reset()
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
                frameClock.resetDrawState()
                // Ends this item and skips the bitmap path below.
                return@forEach
            }

            // No cached texture yet: render the icon bitmap and cache it for a later frame
            val longTexts = item.levelRange?.let {
                // Both the default and the moving style have to be a PointStyle, because these
                // casts throw otherwise.
                listOf(
                    (it.primaryAttr as PointStyle).iconName(),
                    (it.secondaryAttr as PointStyle).iconName()
                )
            } ?: emptyList()

            // Each icon name is paired with its MEDIUM size key, in the same order.
            val longSizes = longTexts.map { BitmapAtlas.cacheKey(it, KNPOISize.MEDIUM) }

            // A bitmap is rendered only while this key has no texture. With a null stringLayer, no
            // bitmap is made.
            if (stringCacheA != null && !stringCacheA!!.contains(_cacheId)) {
                val bitmap = (mapController as? com.brisavik.knsdk.display.MeshCacheStore)?.queryIconBitmap(
                    tileSize, dipConverter.isHighDensity, isCameraMoving(),
                    displayType, longTexts, longSizes, 4, false
                )

                bitmap?.let {
                    // The icon size is recorded from the first bitmap only. The cached path reads
                    // it to size symbols.
                    if (!style.isSizeMeasured()) {
                        style.markSizeMeasured()
                        style.setIconWidth(it.width)
                        style.setIconHeight(it.height)
                    }

                    // The texture is stored under the key that the cached path looks up, so the
                    // next call for this item draws it.
                    stringCacheA?.putTexture(_cacheId, Texture(it))
                }
            }
        }
    }

    /*
     * Draws a route line and a set of textured car canvases with OpenGL ES 2.0, on top of the state
     * kept by MapRenderer. computeRouteDistance binds the first route's interleaved vertex array. It
     * draws the vertices after an offset derived from passedSegmentIndex twice, with two dash offsets,
     * using either per-vertex color buffers or constant colors, and then passes control to
     * drawRouteSegments. setCarCanvases draws carCanvas and then each listed canvas as a triangle fan,
     * and queues textures that are not yet cached in rotationOption. Both methods write viewMatrix and
     * the attribute and uniform location fields, and both reset mode and texture flags before
     * returning so later passes start from a known state.
     */
    /**
     * Renderer for one map layer. GPU buffers are found through string keys built from array hash
     * codes, and those keys are stored in tileRenderer.vertexKeyMap(true) the first time an array is
     * seen.
     */

    /**
     * Returns 0 when there is nothing to draw, and 1 once the drawing path has been entered, even
     * if the first vertex array turns out empty.
     */
    @Throws(InterruptedException::class)
    override fun computeRouteDistance(
        routeArray: List<KNRoute>,
        routeVertices: List<FloatArray>,
        routeBorderColor: ArrayList<FloatArray>,
    ): Float {
        // setIdentityM writes 16 floats, so a viewMatrix of one element or fewer counts as not
        // ready. Any empty input also exits here before any GL state is changed.
        if ((mapController == null || viewMatrix.size <= 1) || (routeArray.isEmpty() || routeVertices.isEmpty())) return 0.0f

        var lineOpacity = 0.0f

        // This index sets both the number of leading vertices skipped and the default arrow range
        // further down.
        val cacheKey = tileRenderer.startIndex(true)
        lineOpacity = 1.0f

        vertexBuffers.clear()

        val uniformValues = tileRenderer.routeColors(true)

        val globalScale = FetchFlaggedListRequest.scale
        val totalScale = zoomScale * globalScale
        // Both values are scaled by zoom times global scale. For example, a pair of (10, 4) at
        // zoom 2 and scale 1.5 gives a total of 3, so 30 and 12.
        val dashPattern = getRouteLineWidths(true).first()
        val gapWidth = dashPattern.first.toFloat() * totalScale
        val lineWidth = dashPattern.second.toFloat() * totalScale

        val layerKey = selectedFloor
        val state0Map = tileRenderer.fetchRouteVertices()

        val flatBuffer = routeVertices.firstOrNull()
        // Falls back to an empty key when no state key exists, and the map lookups then simply
        // return null.
        val state0 = getResourceString(getCurrentIndex()) ?: ""
        val layerMap = tileRenderer.indexMap[state0]
        val arrowBuffer = layerMap?.get(layerKey)

        val countMap = tileRenderer.rangeMap[state0]
        // Without an arrow range for this state and layer, the range collapses to the single index
        // cacheKey, so arrowCount.last equals cacheKey.
        val arrowCount = countMap?.get(layerKey) ?: IntRange(cacheKey, cacheKey)

        val cachedState0 = getCachedState0()

        // Switches the shader to mode 3 with texturing enabled and full alpha for the route pass.
        GLES20.glUniform1i(modeUniform, 3)
        GLES20.glUniform1i(useTextureUniform, 1)
        GLES20.glUniform1f(alphaUniformLocation, 1.0f)

        GLES20.glEnableVertexAttribArray(texCoordAttrib)

        // Identity matrix, so route vertices reach the shader untransformed.
        Matrix.setIdentityM(viewMatrix, 0)
        GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)

        // Both offsets come from the last dash pair. For example, (8, 2) with a total scale of 3
        // gives 24 for duration and 24 - 2*6 = 12 for minusDash.
        val duration = getRouteLineWidths(true).last().first.toFloat() * totalScale
        val minusDash = getRouteLineWidths(true).last().first.toFloat() * totalScale -
            getRouteLineWidths(true).last().second.toFloat() * totalScale * 2
        // Skips 6 vertices plus 12 per earlier segment, so totalDrawCount = 12*cacheKey + 6. For
        // example, cacheKey 2 skips 30 vertices, and cacheKey -1 gives -6, which maxOf clamps to
        // 0.
        val segmentCount = cacheKey + 1
        val startOffset = 6 * (0 + 1)
        val totalDrawCount = maxOf(0, 12 * (segmentCount - 1) + startOffset)

        val routeMatching = routeArray.firstOrNull()

        val requireTextRouteResource =
            if (state0Map.isNotEmpty() && (cachedState0 in 0..<state0Map.size)) state0Map[cachedState0] else null
        val textBone =
            if (routeBorderColor.isNotEmpty() && (cachedState0 in 0..<routeBorderColor.size)) routeBorderColor[cachedState0] else null
        // Everything below, including the arrows, runs only when the first vertex array has data.
        if (flatBuffer != null && flatBuffer.isNotEmpty()) flatBuffer.let { _flatBuffer ->
            if (!tileRenderer.vertexKeyMap(true).containsKey(Arrays.hashCode(_flatBuffer)) ||
                findVertexKey(_flatBuffer, tileRenderer.vertexKeyMap(true)) == null
            ) {
                tileRenderer.vertexKeyMap(true)[Arrays.hashCode(_flatBuffer)] =
                    (Arrays.hashCode(_flatBuffer).toString() + "_" + tileRenderer.theme(true)?.id.toString() + "_10").intern()
            }
            findVertexKey(_flatBuffer, tileRenderer.vertexKeyMap(true))?.let { id ->
                updateAttribute(this,
                    labelLayer,
                    id,
                    frameClock.routeBufferIds,
                    _flatBuffer
                )
                // Stride 16 bytes means 4 floats per vertex: position in floats 0 to 1 and texture
                // coordinates at byte offset 8. This is why the draw counts divide the array size
                // by 4.
                GLES20.glVertexAttribPointer(positionUniform, 2, GLES20.GL_FLOAT, false, 16, 0)
                GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 16, 2 * 4)
            }
            // With the color array disabled, the shader reads one constant color, and the width
            // attribute is fixed at 1.
            GLES20.glDisableVertexAttribArray(routeColorUniform)
            GLES20.glVertexAttrib1f(widthAttribLocation, 1.0f)

            // Per-vertex colors are used when theming is switched on or a route theme exists.
            // Otherwise the constant colors in the else branch are used.
            if (tileRenderer.themeColorEnabled()
                    .get() || tileRenderer.theme(true) != null
            ) {
                // Per-vertex colors are read as 3 tightly packed floats per vertex, from a
                // separate buffer keyed with suffix _11.
                if (textBone != null) {
                    if (!tileRenderer.vertexKeyMap(true).containsKey(Arrays.hashCode(textBone)) ||
                        findVertexKey(textBone, tileRenderer.vertexKeyMap(true)) == null
                    ) {
                        tileRenderer.vertexKeyMap(true)[Arrays.hashCode(textBone)] =
                            (Arrays.hashCode(textBone).toString() + "_" + tileRenderer.theme(true)?.id.toString() + "_11").intern()
                    }
                    findVertexKey(textBone, tileRenderer.vertexKeyMap(true))?.let { _ ->
                        GLES20.glEnableVertexAttribArray(routeColorUniform)
                        // Rebuilds the same _11 key as above instead of reusing the found id.
                        val k = (Arrays.hashCode(textBone).toString() + "_" + tileRenderer.theme(true)?.id.toString() + "_11").intern()
                        updateAttribute(this, labelLayer, k, frameClock.routeBufferIds, textBone)
                        GLES20.glVertexAttribPointer(routeColorUniform, 3, GLES20.GL_FLOAT, false, 0, 0)
                    }
                }
                if (flatBuffer != null) {
                    GLES20.glVertexAttrib1f(widthAttribLocation, 1.0f)
                    GLES20.glUniform1f(dashOffsetUniform, duration)
                    // Draws from the skipped offset to the end. For example, 400 floats make 100
                    // vertices, and with 30 skipped, 70 are drawn.
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, totalDrawCount, flatBuffer.size / 4 - totalDrawCount)
                    GLES20.glDisableVertexAttribArray(routeColorUniform)
                }
                if (requireTextRouteResource != null) {
                    if (!tileRenderer.vertexKeyMap(true).containsKey(Arrays.hashCode(requireTextRouteResource)) ||
                        findVertexKey(requireTextRouteResource, tileRenderer.vertexKeyMap(true)) == null
                    ) {
                        tileRenderer.vertexKeyMap(true)[Arrays.hashCode(requireTextRouteResource)] =
                            (Arrays.hashCode(requireTextRouteResource).toString() + "_" + tileRenderer.theme(true)?.id.toString() + "_12").intern()
                    }
                    findVertexKey(requireTextRouteResource, tileRenderer.vertexKeyMap(true))?.let { _ ->
                        val k = (Arrays.hashCode(requireTextRouteResource).toString() + "_" + tileRenderer.theme(true)?.id.toString() + "_12").intern()
                        updateAttribute(this, labelLayer, k, frameClock.routeBufferIds, requireTextRouteResource)
                        GLES20.glVertexAttribPointer(routeColorUniform, 3, GLES20.GL_FLOAT, false, 0, 0)
                        GLES20.glEnableVertexAttribArray(routeColorUniform)
                    }
                }
                if (flatBuffer != null) {
                    GLES20.glVertexAttrib1f(widthAttribLocation, 1.0f)
                    GLES20.glUniform1f(dashOffsetUniform, minusDash)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, totalDrawCount, flatBuffer.size / 4 - totalDrawCount)
                }
            } else {
                // The untextured-theme path draws the same two passes with constant colors taken
                // from rows 3 and then 2 of routeColors. Each of those rows must hold at least 3
                // floats.
                if (flatBuffer != null) {
                    GLES20.glVertexAttrib4f(
                        routeColorUniform,
                        uniformValues[3][0],
                        uniformValues[3][1],
                        uniformValues[3][2],
                        1.0f
                    )
                    GLES20.glVertexAttrib1f(widthAttribLocation, 1.0f)
                    GLES20.glUniform1f(dashOffsetUniform, duration)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, totalDrawCount, flatBuffer.size / 4 - totalDrawCount)
                }
                if (flatBuffer != null) {
                    GLES20.glVertexAttrib4f(
                        routeColorUniform, uniformValues[2][0],
                        uniformValues[2][1],
                        uniformValues[2][2],
                        1.0f,
                    )
                    GLES20.glVertexAttrib1f(widthAttribLocation, 1.0f)
                    GLES20.glUniform1f(dashOffsetUniform, minusDash)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, totalDrawCount, flatBuffer.size / 4 - totalDrawCount)
                }
            }

            // Returns to mode 0 and a constant white color, so the arrows are not tinted by the
            // route colors.
            GLES20.glUniform1i(modeUniform, 0)
            GLES20.glDisableVertexAttribArray(routeColorUniform)

            GLES20.glVertexAttrib4f(routeColorUniform, 1.0f, 1.0f, 1.0f, 1.0f)

            // The arrow key uses only the buffer's hash and suffix _13, with no theme id, so all
            // themes share one arrow buffer entry.
            if (!tileRenderer.vertexKeyMap(true).containsKey(getRouteBuffer(true).hashCode()) ||
                tileRenderer.vertexKeyMap(true)[getRouteBuffer(true).hashCode()] == null
            ) {
                tileRenderer.vertexKeyMap(true)[getRouteBuffer(true).hashCode()] =
                    (getRouteBuffer(true).hashCode().toString() + "_13").intern()
            }

            tileRenderer.vertexKeyMap(true)[getRouteBuffer(true).hashCode()]?.let { id ->
                val bufferCache: BufferCache? = labelLayer
                val bufferIds = frameClock.routeBufferIds
                val buffer: Buffer = getRouteBuffer(true)
                // Bind the cached slot and upload the arrow vertices only if the slot is not filled yet
                val entry: BufferCacheEntry? = bufferCache?.obtain(0, id)
                if (entry != null && entry.index >= 0) {
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[entry.index])
                    if (!entry.isUploaded) {
                        // The size in bytes assumes 4-byte elements: capacity times 4.
                        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * 4, buffer, GLES20.GL_STATIC_DRAW)
                    }
                }
                // Arrow positions are tightly packed, 2 floats per vertex.
                GLES20.glVertexAttribPointer(positionUniform, 2, GLES20.GL_FLOAT, false, 0, 0)

                // An empty SparseArray stands in when no arrow map exists for this state and
                // layer.
                if (routeMatching != null) drawRouteSegments(
                    true, segmentCount,
                    routeMatching, minusDash, arrowCount.last, arrowBuffer ?: SparseArray<Int>()
                )
            }
        }

        // Resets mode, texturing and both attribute arrays so later passes do not sample the route
        // texture.
        GLES20.glUniform1i(modeUniform, 0)
        GLES20.glUniform1i(useTextureUniform, 0)

        GLES20.glDisableVertexAttribArray(texCoordAttrib)
        GLES20.glDisableVertexAttribArray(routeColorUniform)

        return lineOpacity
    }

    /**
     * Returns early on an empty list or an unready viewMatrix. It works on a copy so that changes
     * to the caller's list cannot disturb the loop.
     */
    override fun setCarCanvases(canvas: List<KNCarCanvas>) {
        if (canvas.isEmpty()) return
        if (viewMatrix.size <= 1) return

        val carCanvasArrayCopy = canvas.toList()

        var drawCanvasCount = 0
        var restoreCanvasCount = 0

        // Enables the arrow flag and mode 1, then feeds the shared quad buffer to the tileOffsetX
        // attribute as 2 floats per vertex.
        GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
        GLES20.glUniform1i(modeUniform, 1)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameClock.quadBufferIds[0])
        GLES20.glVertexAttribPointer(tileOffsetX, 2, GLES20.GL_FLOAT, false, 0, 0)
        GLES20.glEnableVertexAttribArray(tileOffsetX)

        // carCanvas is drawn before the listed canvases and does not count toward drawCanvasCount
        // or restoreCanvasCount.
        carCanvas?.let { canvas ->
            if (viewMatrix.size <= 1) return
            Matrix.setIdentityM(viewMatrix, 0)
            Matrix.translateM(viewMatrix, 0, canvas.position.x, canvas.position.y, 0.0f)
            GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)
            var tex = rotationOption?.getTexture(canvas.imageId)
            // A ready swap texture replaces the normal image and clears the swap request.
            // Otherwise the swap bitmap is uploaded once, if it is not cached and not recycled,
            // and shows on a later frame.
            if (canvas.swapImageId != -1) {
                val swapTex = rotationOption?.getTexture(canvas.swapImageId)
                if (swapTex != null) {
                    canvas.setSwapImageReset()
                    tex = swapTex
                } else if (rotationOption?.contains(canvas.swapImageId) == false && canvas.swapImage?.isRecycled == false) {
                    rotationOption?.putTexture(canvas.swapImageId, Texture(canvas.swapImage!!))
                }
            }
            if (tex != null) {
                if (canvas.visible) {
                    if (!tex.isRecycled) tex.recycle()
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.textureIds[0])
                    GLES20.glUniform1f(tileOffsetY, 250.0f)
                    canvas.vertexBuffer.let { vertexBuffers ->
                        if (canvas.vertexKey().isNotEmpty()) {
                            updateAttribute(this,
                                getOverlayLayer(),
                                (canvas.vertexKey() + "_10").intern(),
                                frameClock.canvasBufferIds,
                                vertexBuffers,
                            )
                            GLES20.glVertexAttribPointer(positionUniform, 2, GLES20.GL_FLOAT, false, 0, 0)
                            // 2 floats per vertex, so 8 floats draw a 4-vertex fan (a quad).
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexBuffers.size / 2)
                            frameClock.unbind()
                        }
                    }
                }
            } else if (rotationOption?.contains(canvas.imageId) == false && canvas.makeInfo?.isRecycled == false) {
                rotationOption?.putTexture(canvas.imageId, Texture(canvas.makeInfo!!))
            }
        }
        // drawCanvasCount counts every canvas reached, and restoreCanvasCount counts only those
        // that already had a texture.
        for (canvas in carCanvasArrayCopy) {
            if (viewMatrix.size <= 1) break
            ++drawCanvasCount
            Matrix.setIdentityM(viewMatrix, 0)
            Matrix.translateM(viewMatrix, 0, canvas.position.x, canvas.position.y, 0.0f)
            GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)
            var tex = rotationOption?.getTexture(canvas.imageId)
            if (canvas.swapImageId != -1) {
                val swapTex = rotationOption?.getTexture(canvas.swapImageId)
                if (swapTex != null) {
                    canvas.setSwapImageReset()
                    tex = swapTex
                } else if (rotationOption?.contains(canvas.swapImageId) == false && canvas.swapImage?.isRecycled == false) {
                    rotationOption?.putTexture(canvas.swapImageId, Texture(canvas.swapImage!!))
                }
            }
            if (tex != null) {
                ++restoreCanvasCount
                if (canvas.visible) {
                    if (!tex.isRecycled) tex.recycle()
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.textureIds[0])
                    GLES20.glUniform1f(tileOffsetY, 250.0f)
                    val vertexBuffers = canvas.vertexBuffer
                    updateAttribute(this,
                        getOverlayLayer(),
                        Arrays.hashCode(vertexBuffers).toString().intern(),
                        frameClock.canvasBufferIds,
                        vertexBuffers,
                    )
                    GLES20.glVertexAttribPointer(positionUniform, 2, GLES20.GL_FLOAT, false, 0, 0)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexBuffers.size / 2)
                    frameClock.unbind()
                }
            } else if (rotationOption?.contains(canvas.imageId) == false && canvas.makeInfo?.isRecycled == false) {
                rotationOption?.putTexture(canvas.imageId, Texture(canvas.makeInfo!!))
            }
        }

        // Resets the attribute array and the flags set at the start of this method.
        GLES20.glDisableVertexAttribArray(tileOffsetX)
        GLES20.glUniform1i(arrowEnabledUniformLocation, 0)
        GLES20.glUniform1i(modeUniform, 0)

        // When some canvas lacked a texture, another frame is requested so that it can be drawn
        // once its upload is cached.
        if (drawCanvasCount > restoreCanvasCount) {
            requestRender()
        }
    }

    /*
     * Issues the OpenGL ES 2.0 draw passes for route lines, a route layer with textured tail passes,
     * and a rotated arrow head, using state inherited from MapRenderer and data pulled from
     * tileRenderer. Each pass follows the same order: set mode and width uniforms, have a vertex array
     * uploaded through updateAttribute or a cache entry, point the position and texture-coordinate
     * attributes at it, set a constant or per-vertex color, then call glDrawArrays. Uploaded arrays
     * are named by a string built from the array's content hash plus a numeric suffix, kept in the
     * label map so the same array gets the same name on later calls. GL attribute state carries over
     * between passes, so the route loop resets the mode, texture flag and enabled arrays it changed
     * before returning.
     */

    /**
     * Calls drawRoute for the whole set first, then draws every route from the last index to the
     * first. Returns 0 when resources, the view matrix or either input list is missing or empty,
     * and 1.0 once drawing has run. routeVertices[i] holds interleaved x, y, u, v floats, four per
     * vertex, for routeArray[i]; routeBorderColor maps a route index to arrays of three floats per
     * vertex for the viewHeight attribute, the same attribute that takes constant colors
     * elsewhere.
     */
    @Throws(InterruptedException::class)
    override fun computeRouteDistanceByGroup(
        routeArray: MutableList<KNRoute>,
        routeVertices: MutableList<FloatArray>,
        routeBorderColor: HashMap<Int, ArrayList<FloatArray>>
    ): Float {
        // Any missing piece ends the call before any GL state is touched.
        if (mapController == null || viewMatrix.size <= 1 || routeArray.isEmpty() || routeVertices.isEmpty()) {
            return 0.0f
        }

        val indexedBehind = tileRenderer.startIndex(false)
        var totalDistance2 = 0.0f
        // The result starts at 0 and becomes 1.0 here; nothing later in the method changes it.
        totalDistance2 += 1.0f
        vertexBuffers.clear()

        val colorList = tileRenderer.routeColors(false)
        // This combined scale multiplies every dash pair component below; for example, mapScale 2
        // and baseScale 1.5 give 3.
        val mapScale = this.mapScale * this.baseScale
        val dashPairs = getRouteLineWidths(false)

        // The first dash pair, scaled, gives drawRoute its two values: the first component, and
        // the first minus twice the second; pair (10, 2) at scale 3 gives 30 and 18.
        val dashOffset = Pair(
            dashPairs.first().first * mapScale,
            dashPairs.first().second * mapScale
        )

        val indexed = tileRenderer.fetchIndexedVertices()
        val currentSet = indexed[0]
        val nextSet = routeBorderColor[0]

        // Passes the index from getFirstIdx and colorList entries 3 and 2, the same colors used
        // below for route 0 when neither the arrow flag nor a theme is present.
        drawRoute(routeArray, indexedBehind, colorList[3], colorList[2], dashOffset.first, dashOffset.first - (dashOffset.second * 2))
        // state0 picks which array in each per-route set is used for the index-0 color passes; a
        // value out of range yields null and that pass keeps the constant color.
        val currentTime = cachedState0

        GLES20.glUniform1i(modeUniform, 3)
        GLES20.glUniform1i(useTextureUniform, 1)
        GLES20.glUniform1f(alphaUniformLocation, 1.0f)
        GLES20.glEnableVertexAttribArray(texCoordAttrib)
        // Route vertices are drawn with an identity matrix uploaded to the displayMode location.
        Matrix.setIdentityM(viewMatrix, 0)
        GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)

        // Walking from the last index down means route 0, the one with skipped leading vertices
        // and per-vertex colors, is drawn after all others.
        var index = routeArray.size - 1
        while (index >= 0) {
            val offsetPx: Float
            val gapOffsetPx: Float
            // Routes beyond the dash list reuse its last pair. With pair (8, 1) at scale 2,
            // offsetPx is 16 and gapOffsetPx is 16 - 4 = 12, so each route gets one pass at each
            // value.
            if (index > getRouteLineWidths(false).size - 1) {
                val lastDash = getRouteLineWidths(false).last()
                gapOffsetPx = (lastDash.first * mapScale) - (2 * (lastDash.second * mapScale))
                offsetPx = lastDash.first * mapScale
            } else {
                val currentDash = getRouteLineWidths(false)[index]
                gapOffsetPx = (currentDash.first * mapScale) - (2 * (currentDash.second * mapScale))
                offsetPx = currentDash.first * mapScale
            }

            // First vertex to draw: 12 per skipped segment, plus 6 on the first route.
            val currentIndex = (if (index == 0) indexedBehind else 0) * 12 + (if (index == 0) 6 else 0)

            // Each lookup is guarded by a range or key check and falls back to null, so a route
            // without vertices or color arrays is skipped instead of ending the frame.
            val route = if (index >= 0 && index < routeArray.size) {
                try {
                    routeArray[index]
                } catch (exception: Exception) {
                    null
                }
            } else {
                null
            }

            val vertices = if (index >= 0 && index < routeVertices.size) {
                try {
                    routeVertices[index]
                } catch (exception: Exception) {
                    null
                }
            } else {
                null
            }

            val vertexBufferSet = if (indexed.containsKey(index)) {
                try {
                    indexed[index]
                } catch (exception: Exception) {
                    null
                }
            } else {
                null
            }

            val outlineBufferSet = if (routeBorderColor.containsKey(index)) {
                try {
                    routeBorderColor[index]
                } catch (exception: Exception) {
                    null
                }
            } else {
                null
            }

            // vertices2 and outlineVertices are the state0-th entries of the two per-route sets;
            // both feed only the index-0 per-vertex color passes.
            val vertices2 = if (vertexBufferSet != null &&
                !vertexBufferSet.isEmpty() &&
                currentTime in vertexBufferSet.indices
            ) {
                try {
                    vertexBufferSet[currentTime]
                } catch (exception: Exception) {
                    null
                }
            } else {
                null
            }

            val outlineVertices = if (outlineBufferSet != null &&
                !outlineBufferSet.isEmpty() &&
                currentTime in outlineBufferSet.indices
            ) {
                try {
                    outlineBufferSet[currentTime]
                } catch (exception: Exception) {
                    null
                }
            } else {
                null
            }

            // Nothing is drawn for a route whose vertex array is null or empty; the loop still
            // moves on to the next index.
            if (vertices != null && !vertices.isEmpty()) {
                if (vertices != null) {
                    // The label map is keyed by content hash, so equal arrays share one entry; a
                    // label of hash, theme id and suffix 10 is stored when the key is missing or
                    // VertexHashLookup.find cannot resolve it.
                    if (!tileRenderer.labelMap(false)!!.containsKey(vertices.contentHashCode()) ||
                        VertexHashLookup.find(
                            vertices,
                            tileRenderer.labelMap(false)!!
                        ) == null
                    ) {
                        // intern() makes equal labels the same String instance.
                        val label = "${vertices.contentHashCode()}_${tileRenderer.theme(false)?.id}_10".intern()
                        tileRenderer.labelMap(false)!![vertices.contentHashCode()] = label
                    }

                    val ids = VertexHashLookup.find(vertices, tileRenderer.labelMap(false)!!)
                    if (ids != null) {
                        val entry = labelLayer

                        // After updateAttribute for this array, the two pointers read the bound
                        // buffer as 16-byte vertices: x, y at offset 0 and u, v at offset 8.
                        updateAttribute(
                            this,
                            entry,
                            ids as String,
                            frameClock.getTargetAddresses(),
                            vertices
                        )

                        GLES20.glVertexAttribPointer(
                            viewWidthAttribLocation,
                            2,
                            GLES20.GL_FLOAT,
                            false,
                            4 * 4,
                            0
                        )

                        GLES20.glVertexAttribPointer(
                            texCoordAttrib,
                            2,
                            GLES20.GL_FLOAT,
                            false,
                            4 * 4,
                            2 * 4
                        )
                    }

                    // With the viewHeight array disabled, GL gives every vertex the current
                    // constant set by glVertexAttrib, which the constant-color passes below
                    // supply.
                    GLES20.glDisableVertexAttribArray(viewHeightAttribLocation)
                    GLES20.glVertexAttrib1f(widthAttribLocation, 1.0f)
                }

                if (index == 0) {
                    // The per-vertex color path runs when either the arrow flag is set or a theme
                    // exists; otherwise route 0 uses constant colorList entries 3 and 2.
                    if (tileRenderer.arrowLoadFlag.get() || tileRenderer.theme(false) != null) {
                        if (outlineVertices != null) {
                            if (!tileRenderer.labelMap(false)!!.containsKey(outlineVertices.contentHashCode()) ||
                                VertexHashLookup.find(outlineVertices, tileRenderer.labelMap(false)!!) == null
                            ) {
                                val label = "${outlineVertices.contentHashCode()}_${tileRenderer.theme(false)?.id}_11".intern()
                                tileRenderer.labelMap(false)!![outlineVertices.contentHashCode()] = label
                            }

                            if ((VertexHashLookup.find(outlineVertices, tileRenderer.labelMap(false)!!) as String?) != null) {
                                // glVertexAttribPointer records the buffer bound at call time, so
                                // viewHeight reads the outline buffer while position and texture
                                // coordinates keep reading the route buffer set up earlier.
                                GLES20.glEnableVertexAttribArray(viewHeightAttribLocation)

                                val entry = labelLayer
                                val label = "${outlineVertices.contentHashCode()}_${tileRenderer.theme(false)?.id}_11".intern()
                                updateAttribute(
                                    this,
                                    entry,
                                    label,
                                    frameClock.getTargetAddresses(),
                                    outlineVertices
                                )

                                // Three floats per vertex, tightly packed, from the start of the
                                // outline buffer.
                                GLES20.glVertexAttribPointer(
                                    viewHeightAttribLocation,
                                    3,
                                    GLES20.GL_FLOAT,
                                    false,
                                    0,
                                    0
                                )
                            }
                        }

                        if (vertices != null) {
                            GLES20.glVertexAttrib1f(
                                widthAttribLocation,
                                1.0f
                            )

                            GLES20.glUniform1f(dashOffsetUniform, offsetPx)
                            // Example: 400 floats are 100 vertices; with indexedBehind 3,
                            // currentIndex is 42, so 58 vertices are drawn starting at vertex 42.
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, currentIndex, vertices.size / 4 - currentIndex)
                            // Disabled so the second pass falls back to the constant color,
                            // instead of reading outline colors, when vertices2 is missing.
                            GLES20.glDisableVertexAttribArray(viewHeightAttribLocation)
                        }

                        if (vertices2 != null) {
                            if (!tileRenderer.labelMap(false)!!.containsKey(vertices2.contentHashCode()) ||
                                VertexHashLookup.find(vertices2, tileRenderer.labelMap(false)!!) == null
                            ) {
                                // Suffix 12 keeps this entry apart from the route array (10) and
                                // outline array (11) names.
                                val label = "${vertices2.contentHashCode()}_${tileRenderer.theme(false)?.id}_12".intern()
                                tileRenderer.labelMap(false)!![vertices2.contentHashCode()] = label
                            }

                            if ((VertexHashLookup.find(vertices2, tileRenderer.labelMap(false)!!) as String?) != null) {
                                val entry = labelLayer
                                val outlineLabel = "${vertices2.contentHashCode()}_${tileRenderer.theme(false)?.id}_12".intern()
                                updateAttribute(
                                    this,
                                    entry,
                                    outlineLabel,
                                    frameClock.getTargetAddresses(),
                                    vertices2
                                )

                                GLES20.glVertexAttribPointer(
                                    viewHeightAttribLocation,
                                    3,
                                    GLES20.GL_FLOAT,
                                    false,
                                    0,
                                    0
                                )

                                // Enabled after its pointer is set, so the gapOffsetPx pass below
                                // takes its colors from vertices2.
                                GLES20.glEnableVertexAttribArray(viewHeightAttribLocation)
                            }
                        }

                        if (vertices != null) {
                            GLES20.glVertexAttrib1f(
                                widthAttribLocation,
                                1.0f
                            )
                            GLES20.glUniform1f(dashOffsetUniform, gapOffsetPx)
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, currentIndex, vertices.size / 4 - currentIndex)
                        }

                    } else {
                        if (vertices != null) {
                            // The offsetPx pass uses colorList[3], then the gapOffsetPx pass uses
                            // colorList[2]; alpha is forced to 1.0 in both.
                            GLES20.glVertexAttrib4f(
                                viewHeightAttribLocation,
                                colorList[3][0],
                                colorList[3][1],
                                colorList[3][2],
                                1.0f
                            )
                            GLES20.glVertexAttrib1f(
                                widthAttribLocation,
                                1.0f
                            )
                            GLES20.glUniform1f(dashOffsetUniform, offsetPx)
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, currentIndex, vertices.size / 4 - currentIndex)
                            GLES20.glVertexAttrib4f(
                                viewHeightAttribLocation,
                                colorList[2][0],
                                colorList[2][1],
                                colorList[2][2],
                                1.0f
                            )
                            GLES20.glVertexAttrib1f(
                                widthAttribLocation,
                                1.0f
                            )
                            GLES20.glUniform1f(
                                dashOffsetUniform,
                                gapOffsetPx
                            )
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, currentIndex, vertices.size / 4 - currentIndex)
                        }
                    }

                    // Resets the mode and makes the color attribute constant white before the
                    // arrow vertices, which supply positions only.
                    GLES20.glUniform1i(modeUniform, 0)
                    GLES20.glDisableVertexAttribArray(viewHeightAttribLocation)
                    GLES20.glVertexAttrib4f(viewHeightAttribLocation, 1.0f, 1.0f, 1.0f, 1.0f)

                    // The arrow buffer is named by its hashCode with suffix 13 and no theme id;
                    // for a java.nio buffer, hashCode depends on its remaining elements.
                    if (!tileRenderer.labelMap(false)!!.containsKey(getRouteBuffer(false).hashCode()) ||
                        tileRenderer.labelMap(false)?.get(getRouteBuffer(false).hashCode()) == null
                    ) {
                        tileRenderer.labelMap(false)!![getRouteBuffer(false).hashCode()] = "${getRouteBuffer(false).hashCode()}_13".intern()
                    }

                    val cacheKey = tileRenderer.labelMap(false)!![getRouteBuffer(false).hashCode()]
                    if (cacheKey != null) {
                        val cache = labelLayer
                        val targetAddresses = frameClock.getTargetAddresses()
                        val fb = getRouteBuffer(false)

                        var entry: BufferCacheEntry? = null
                        if (cache != null) {
                            entry = cache.getEntry(0, cacheKey as String)
                        }

                        // A cache entry with a non-negative index names the buffer to bind; data
                        // goes up only while the entry is not marked uploaded, sized as capacity
                        // times 4 bytes.
                        if (entry != null && entry.index >= 0) {
                            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, targetAddresses[entry.index])
                            if (!entry.uploaded) {
                                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, fb.capacity() * Float.SIZE_BYTES, fb, GLES20.GL_STATIC_DRAW)
                            }
                        }
                        // Arrow vertices are two tightly packed floats each.
                        GLES20.glVertexAttribPointer(viewWidthAttribLocation, 2, GLES20.GL_FLOAT, false, 0, 0)

                        // drawRouteSegments gets indexedBehind for both index arguments, the
                        // gapOffsetPx value and an empty SparseArray.
                        if (route != null) {
                            drawRouteSegments(
                                false,
                                indexedBehind,
                                route,
                                gapOffsetPx,
                                indexedBehind,
                                SparseArray<Any>()
                            )
                        }
                    }

                } else if (vertices != null) {
                    // Routes other than 0 always use constant colors: colorList[1] for the
                    // offsetPx pass, then colorList[0] for the gapOffsetPx pass.
                    GLES20.glVertexAttrib4f(
                        viewHeightAttribLocation,
                        colorList[1][0],
                        colorList[1][1],
                        colorList[1][2],
                        1.0f
                    )
                    GLES20.glVertexAttrib1f(
                        widthAttribLocation,
                        1.0f
                    )
                    GLES20.glUniform1f(dashOffsetUniform, offsetPx)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, currentIndex, vertices.size / 4 - currentIndex)
                    GLES20.glVertexAttrib4f(
                        viewHeightAttribLocation,
                        colorList[0][0],
                        colorList[0][1],
                        colorList[0][2],
                        1.0f
                    )
                    GLES20.glVertexAttrib1f(
                        widthAttribLocation,
                        1.0f
                    )
                    GLES20.glUniform1f(dashOffsetUniform, gapOffsetPx)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, currentIndex, vertices.size / 4 - currentIndex)
                }
            }

            --index
        }

        // Restores mode and texture flag and disables both arrays enabled during the loop, so
        // later passes start from constant attributes.
        GLES20.glUniform1i(modeUniform, 0)
        GLES20.glUniform1i(useTextureUniform, 0)
        GLES20.glDisableVertexAttribArray(texCoordAttrib)
        GLES20.glDisableVertexAttribArray(viewHeightAttribLocation)
        return totalDistance2
    }

    /**
     * Draws the tileRenderer vertex set for isIndoor in two or three passes over the same
     * triangles: one at borderWidth with polygon offset, one in white at fillColor - 4 *
     * shadowWidth, and, when zoom exceeds 3 and tilt is under 4.5, one with borderWidthUniform at
     * 1.0. When shadowColor is true each pass binds its own tail texture and the color comes from
     * colorUniform; otherwise the first pass takes a constant color from getColor.
     */
    fun drawRouteLayer(isIndoor: Boolean, shadowColor: Boolean, borderWidth: Float, fillColor: Float, shadowWidth: Float, shadowColor2: Float) {
        GLES20.glUniform1i(modeUniform, 31)
        GLES20.glUniform1i(arrowEnabledUniformLocation, if (shadowColor) 1 else 0)
        val texSlot = if (shadowColor) 24 else 0
        GLES20.glUniform1i(textureSlotUniform, texSlot)

        // Above zoom 3 the caller's shadowColor2 is used; at zoom 3 or below the fixed 0.2
        // applies.
        GLES20.glUniform1f(borderWidthUniform, if (cameraCurrent.zoom > 3.0f) shadowColor2 else 0.2f)

        GLES20.glEnableVertexAttribArray(texCoordAttrib)
        if (shadowColor) {
            // The textured path takes its color from colorUniform, so the per-vertex color array
            // is turned off.
            GLES20.glDisableVertexAttribArray(viewHeightAttribLocation)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tileRenderer.tailBitmap.textureIds[0])
            GLES20.glUniform1f(tileOffsetY, 250.0f)
            val color = tileRenderer.color(isIndoor)
            GLES20.glUniform4f(
                colorUniform,
                color[0],
                color[1],
                color[2],
                color[3]
            )
        }

        Matrix.setIdentityM(viewMatrix, 0)
        GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)
        val roadLayer = getRoadLayer()
        val verticesList = tileRenderer.vertices(isIndoor)
        // Named like route arrays in the loop (content hash plus 10) but without the theme id, and
        // stored in roadLayer with the alternate address list.
        val key = verticesList?.contentHashCode().toString() + "_10"
        val mTargetAddressesAlt = frameClock.getTargetAddressesAlt()
        updateAttribute(
            this,
            roadLayer,
            key,
            mTargetAddressesAlt,
            tileRenderer.vertices(isIndoor)!!
        )
        GLES20.glVertexAttribPointer(
            viewWidthAttribLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            4 * 4,
            0
        )
        GLES20.glVertexAttribPointer(
            texCoordAttrib,
            2,
            GLES20.GL_FLOAT,
            false,
            4 * 4,
            2 * 4
        )
        // Untextured path: every vertex gets the getColor value as a constant.
        if (!shadowColor) {
            GLES20.glVertexAttrib4fv(
                viewHeightAttribLocation,
                tileRenderer.color(isIndoor),
                0
            )
        }

        // A positive offset pushes this first pass's depth back, so the later passes over the same
        // triangles are not lost to equal depth when depth testing is on.
        GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL)
        GLES20.glPolygonOffset(10.0f, 10.0f)
        GLES20.glUniform1f(dashOffsetUniform, borderWidth)
        // getVertexCount is a float count, so dividing by 4 gives vertices of four floats each.
        GLES20.glDrawArrays(
            GLES20.GL_TRIANGLES,
            0,
            tileRenderer.vertexCount(isIndoor) / 4
        )
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)
        // Switches the textured path to the tail-only texture and slot value 0 for the second
        // pass.
        if (shadowColor) {
            GLES20.glBindTexture(
                GLES20.GL_TEXTURE_2D,
                tileRenderer.tailOnlyBitmap.textureIds[0]
            )
            GLES20.glUniform1f(tileOffsetY, 250.0f)
            GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
            GLES20.glUniform1i(textureSlotUniform, 0)
        }

        GLES20.glUniform1f(borderWidthUniform, if (cameraCurrent.zoom > 3.0f) shadowColor2 else 0.23f)
        GLES20.glVertexAttrib4f(viewHeightAttribLocation, 1.0f, 1.0f, 1.0f, 1.0f)
        // Example: fillColor 20 and shadowWidth 2 give 12 for this pass.
        GLES20.glUniform1f(dashOffsetUniform, fillColor - 4 * shadowWidth)
        GLES20.glDrawArrays(
            GLES20.GL_TRIANGLES,
            0,
            tileRenderer.vertexCount(isIndoor) / 4
        )
        // Third pass only when zoomed past 3 with tilt under 4.5; it reuses the white constant and
        // the vertex pointers set above.
        if (cameraCurrent.zoom > 3.0f && cameraCurrent.tilt < 4.5f) {
            if (shadowColor) {
                GLES20.glBindTexture(
                    GLES20.GL_TEXTURE_2D,
                    tileRenderer.tailShadowBitmap.textureIds[0]
                )
                GLES20.glUniform1f(tileOffsetY, 250.0f)
                GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
                GLES20.glUniform1i(textureSlotUniform, 24)
            }

            GLES20.glUniform1f(borderWidthUniform, 1.0f)
            GLES20.glDrawArrays(
                GLES20.GL_TRIANGLES,
                0,
                tileRenderer.vertexCount(isIndoor) / 4
            )
        }

        if (!shadowColor) {
            GLES20.glDisableVertexAttribArray(viewHeightAttribLocation)
        }
    }

    /**
     * Places the arrow at getLabelPos and turns it by getHalfWidth plus 270 degrees about z, then
     * draws its fan once, and a second time with the shadow texture when zoom exceeds 3 and tilt
     * is under 4.5. Example: getHalfWidth 90 gives 360, the same as no turn.
     */
    fun drawArrowHead(isTrip: Boolean, borderColor: Float, shadowWidth: Float) {
        Matrix.setIdentityM(viewMatrix, 0)
        tileRenderer.let { renderer ->
            val isTripValue = isTrip
            val position = renderer.labelPos(isTripValue)

            // translateM then rotateM multiplies on the right, so the arrow is rotated about its
            // own origin before being moved to position.
            Matrix.translateM(
                viewMatrix, 0,
                position.x, position.y, 0.0f
            )

            val angle = renderer.halfWidth(isTripValue) + 270.0f
            Matrix.rotateM(
                viewMatrix, 0, angle, 0f, 0f, 1f
            )
        }

        GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)

        val arrowBuffer = tileRenderer.arrowVertices(isTrip)
        // Arrays.hashCode gives the same value as contentHashCode, so this name follows the scheme
        // used elsewhere; suffix 11 keeps it apart from the layer array's suffix 10 in roadLayer.
        val key = Arrays.hashCode(arrowBuffer).toString() + "_11"
        val sourceAddresses = frameClock.getTargetAddressesAlt()

        updateAttribute(this, getRoadLayer(), key, sourceAddresses, arrowBuffer)
        GLES20.glVertexAttribPointer(
            viewWidthAttribLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            4 * 4,
            0
        )
        GLES20.glVertexAttribPointer(
            texCoordAttrib,
            2,
            GLES20.GL_FLOAT,
            false,
            4 * 4,
            2 * 4
        )
        GLES20.glUniform1f(dashOffsetUniform, borderColor)
        GLES20.glBindTexture(
            GLES20.GL_TEXTURE_2D,
            tileRenderer.arrowBitmap.textureIds[0]
        )
        GLES20.glUniform1f(tileOffsetY, 250.0f)
        GLES20.glUniform1i(modeUniform, 31)
        GLES20.glUniform1f(
            borderWidthUniform,
            if (cameraCurrent.zoom > 3.0f) shadowWidth else 0.225f
        )
        GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
        GLES20.glUniform1i(textureSlotUniform, 24)
        // One triangle fan over all arrow vertices, four floats each.
        GLES20.glDrawArrays(
            GLES20.GL_TRIANGLE_FAN,
            0,
            tileRenderer.arrowVertices(isTrip).size / 4
        )
        // Shadow pass with a fixed 0.8 and the arrow shadow texture; the matrix and pointers stay
        // as set above.
        if (cameraCurrent.zoom > 3.0f && cameraCurrent.tilt < 4.5f) {
            GLES20.glUniform1f(borderWidthUniform, 0.8f)
            GLES20.glBindTexture(
                GLES20.GL_TEXTURE_2D,
                tileRenderer.arrowShadowBitmap.textureIds[0]
            )
            GLES20.glUniform1f(tileOffsetY, 250.0f)
            GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
            GLES20.glUniform1i(textureSlotUniform, 24)
            GLES20.glDrawArrays(
                GLES20.GL_TRIANGLE_FAN,
                0,
                tileRenderer.arrowVertices(isTrip).size / 4
            )
        }
    }

    /*
     * Uploads map geometry to GL buffers and draws circle markers at the two ends of a route. The
     * three upload methods look up a cache entry by kind and key, bind the GL buffer it points to, and
     * upload the data if the entry is not yet marked uploaded, adding the upload time to a counter
     * chosen by uploadType. drawRoute picks the two anchor points and the colors for four circles,
     * then sets the view matrix and draws each visible circle as a triangle fan. The circle colors go
     * into vertexBuffers, and the list position of each color matches the index of the circle that
     * reads it.
     */

    // Binds the GL buffer registered for [hashData] and uploads the bytes unless it was uploaded
    // before; with a non-negative [uploadType] the upload time is added to the matching counter.
    /** The buffer key stored for a vertex array's content, null when it has none yet. */
    fun findVertexKey(vertices: FloatArray, keys: Map<Int, String>): String? = keys[Arrays.hashCode(vertices)]

    fun uploadBytes(
        bufferCache: com.brisavik.knsdk.gl.BufferCache?, hashData: String, 
        bufferKind: Int,
        targetAddressArray: IntArray,
        bufferTarget: Int,
        targetVtx: ByteArray,
        uploadType: Long
    ) {
        // No upload happens when there is no cache, no entry, or a negative index. The index
        // selects the GL buffer name in targetAddressArray.
        val entry = bufferCache?.findEntry(bufferKind, hashData)
        if (entry != null && entry.index >= 0) {
            GLES20.glBindBuffer(bufferTarget, targetAddressArray[entry.index])

            if (!entry.uploaded) {
                if (uploadType >= 0) {
                    val startTime = System.currentTimeMillis()
                    GLES20.glBufferData(bufferTarget, targetVtx.size, ByteBuffer.wrap(targetVtx), GLES20.GL_STATIC_DRAW)
                    val allocTime = System.currentTimeMillis() - startTime

                    // A value of 0x01 goes to the main counter, 0x63 to the sub counter, and any
                    // other non-negative value to the other counter. Each branch also sets its
                    // dirty flag.
                    if (uploadType == 0x01L) {
                        mainDirty = true
                        mainUploadTime += allocTime
                    } else if (uploadType == 0x63L) {
                        subDirty = true
                        subUploadTime += allocTime
                    } else {
                        otherDirty = true
                        otherUploadTime += allocTime
                    }
                } else {
                    // A negative uploadType uploads the same bytes but changes no timing counter
                    // or dirty flag.
                    GLES20.glBufferData(bufferTarget, targetVtx.size, ByteBuffer.wrap(targetVtx), GLES20.GL_STATIC_DRAW)
                }
            }
        }
    }

    // Binds the array buffer registered for [hashData] and uploads the float vertices unless
    // it was uploaded before.
    override fun updateSpeedData(
        bufferCache: com.brisavik.knsdk.gl.BufferCache?, 
        hashData: String, targetAddressArray: IntArray,
        targetVtx: FloatArray,
        uploadType: Long
    ) {
        // Kind 0 is the cache slot that this method looks up for vertex arrays.
        val entry = bufferCache?.findEntry(0, hashData)
        if (entry != null && entry.index >= 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, targetAddressArray[entry.index])

            if (!entry.uploaded) {
                if (uploadType >= 0) {
                    val startTime = System.currentTimeMillis()
                    // glBufferData takes a size in bytes, so the float count is multiplied by 4.
                    // For example, 6 floats upload as 24 bytes.
                    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, targetVtx.size * 4, FloatBuffer.wrap(targetVtx), GLES20.GL_STATIC_DRAW)
                    val allocTime = System.currentTimeMillis() - startTime

                    if (uploadType == 0x01L) {
                        mainDirty = true
                        mainUploadTime += allocTime
                    } else if (uploadType == 0x63L) {
                        subDirty = true
                        subUploadTime += allocTime
                    } else {
                        otherDirty = true
                        otherUploadTime += allocTime
                    }
                } else {
                    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, targetVtx.size * 4, FloatBuffer.wrap(targetVtx), GLES20.GL_STATIC_DRAW)
                }
            }
        }
    }

    // Binds the element buffer registered for [hashData] and uploads the short indices unless
    // it was uploaded before.
    override fun updateShortData(
        bufferCache: com.brisavik.knsdk.gl.BufferCache?, 
        hashData: String,
        targetAddressArray: IntArray, targetIdc: ShortArray,
        uploadType: Long
    ) {
        // Kind 1 is the index-buffer slot. updateTargetIdc uses it too, so short and int indices
        // share one key space.
        val entry = bufferCache?.findEntry(1, hashData)
        if (entry != null && entry.index >= 0) {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, targetAddressArray[entry.index])

            if (!entry.uploaded) {
                if (uploadType >= 0) {
                    val startTime = System.currentTimeMillis()
                    // The size is in bytes at 2 bytes per short, so 9 indices upload as 18 bytes.
                    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, targetIdc.size * 2, ShortBuffer.wrap(targetIdc), GLES20.GL_STATIC_DRAW)
                    val allocTime = System.currentTimeMillis() - startTime

                    // This method has no sub counter, so an uploadType of 0x63 is counted as other
                    // here.
                    if (uploadType == 0x01L) {
                        mainDirty = true
                        mainUploadTime += allocTime
                    } else {
                        otherDirty = true
                        otherUploadTime += allocTime
                    }
                } else {
                    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, targetIdc.size * 2, ShortBuffer.wrap(targetIdc), GLES20.GL_STATIC_DRAW)
                }
            }
        }
    }

    // Binds the element buffer registered for [hashData] and uploads the int indices unless
    // it was uploaded before.
    override fun updateTargetIdc(
        bufferCache: com.brisavik.knsdk.gl.BufferCache?, 
        hashData: String, targetAddressArray: IntArray,
        targetIdc: IntArray,
        uploadType: Long
    ) {
        val entry = bufferCache?.findEntry(1, hashData)
        if (entry != null && entry.index >= 0) {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, targetAddressArray[entry.index])

            if (!entry.uploaded) {
                if (uploadType >= 0) {
                    val startTime = System.currentTimeMillis()
                    // The size is in bytes at 4 bytes per int, so 9 indices upload as 36 bytes.
                    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, targetIdc.size * 4, IntBuffer.wrap(targetIdc), GLES20.GL_STATIC_DRAW)
                    val allocTime = System.currentTimeMillis() - startTime

                    // As in updateShortData, only 0x01 counts as main, and every other
                    // non-negative value counts as other.
                    if (uploadType == 0x01L) {
                        mainDirty = true
                        mainUploadTime += allocTime
                    } else {
                        otherDirty = true
                        otherUploadTime += allocTime
                    }
                } else {
                    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, targetIdc.size * 4, IntBuffer.wrap(targetIdc), GLES20.GL_STATIC_DRAW)
                }
            }
        }
    }

    // Draws the circles at the start and end of the first route, colored by its route links.
    fun drawRoute(routes: List<KNRoute>, level: Int, fallbackFill: FloatArray, fallbackBorder: FloatArray, nearRadius: Float, farRadius: Float) {
        // A view matrix with one element or fewer cannot take the 4x4 matrix written below, so
        // nothing is drawn.
        if (viewMatrix.size <= 1) return
        try {
            val anchorPoint = tileRenderer.anchor(false)
            val lastPoint = routes.firstOrNull()?.routeGeometry?.polyline?.points?.lastOrNull()
            val endPoint = if (lastPoint != null) FloatPoint(lastPoint.x.toFloat(), lastPoint.y.toFloat()) else FloatPoint(0f, 0f)

            anchorPoint3 = endPoint
            // The main center is used only when both anchor coordinates are non-zero and level is
            // non-negative. Otherwise the first route point is used, or (0, 0) when there is none.
            anchorPoint2 = if ((anchorPoint.x != 0f && anchorPoint.y != 0f) && level >= 0) {
                tileRenderer.mainCenter
            } else {
                val firstPoint = routes.firstOrNull()?.routeGeometry?.polyline?.points?.firstOrNull()
                if (firstPoint != null) FloatPoint(firstPoint.x.toFloat(), firstPoint.y.toFloat()) else FloatPoint(0f, 0f)
            }
            // True only while tracking with a visible user location, mapPadding other than -1, and
            // the camera center more than 15 units from anchorPoint2. For example, dx = 9 and dy =
            // 12 give exactly 15, which is false.
            val isUserVisibleAndRemaining = if (isTracking) {
                val userLoc = userLocation
                if (userLoc != null && userLoc.isVisible && mapPadding != -1) {
                    val dx = cameraCurrent.position.x - anchorPoint2!!.x
                    val dy = cameraCurrent.position.y - anchorPoint2!!.y
                    (Math.sqrt(((dx * dx) + (dy * dy)).toDouble())).toFloat() > 15f
                } else false
            } else false

            // When tracking without that condition, the whole draw is skipped unless the route end
            // lies inside the screen bounds.
            if (!isUserVisibleAndRemaining && isTracking) {
                val mbr = getScreenBounds()
                if (!GeoUtils.isInMbr(anchorPoint3, mbr)) return
            }

            // && binds tighter than ||. At level 0 the circles are always drawn. At a positive
            // level both x and y of the two anchors must differ, so level 3 with equal x values
            // skips drawing.
            if (level == 0 || level > 0 && anchorPoint2!!.x != anchorPoint3.x && anchorPoint2!!.y != anchorPoint3.y) {
                // Route colors are used only when the arrow flag is set or a theme exists.
                // Otherwise all four circles get the fallback colors.
                if (tileRenderer.arrowLoadFlag.get() || tileRenderer.theme(false) != null) {
                    try {
                        var colorIndex = 0
                        // Color of the route link that covers the given level.
                        routes.firstOrNull()?.links?.let { links ->
                            for (link in links) {
                                // A link covers level when startIndex <= level < endIndex. For
                                // example, a link from 4 to 10 matches level 7 but not level 10.
                                // If no link matches, colorIndex stays 0.
                                if (level < link.endIndex && link.startIndex <= level) {
                                    colorIndex = link.trafficState
                                    break
                                }
                            }
                        }
                        // A theme's color table is preferred over the color picker. The second
                        // argument, true or false, selects the border or the fill color, which
                        // parallels BORDER_COLOR and FILL_COLOR in the picker branch.
                        val color = if (tileRenderer.theme(false) != null) {
                            tileRenderer.theme(false)!!.glColorInfo.findColorArray(colorIndex, false)
                        } else tileRenderer.colorTheme.picker.getColor(ColorType.resolve(colorIndex, DrawLineType.FILL_COLOR, isInitialized(), false), false)
                        val color2 = if (tileRenderer.theme(false) != null) {
                            tileRenderer.theme(false)!!.glColorInfo.findColorArray(colorIndex, true)
                        } else tileRenderer.colorTheme.picker.getColor(ColorType.resolve(colorIndex, DrawLineType.BORDER_COLOR, isInitialized(), false), false)
                        kotlin.math.max(0, level * 0xC * 3)
                        // Border is appended before fill, so circle 0 gets the border color and
                        // circle 1 gets the fill color.
                        vertexBuffers.add(color2)
                        vertexBuffers.add(color)
                    } catch (e: Exception) {
                        vertexBuffers.add(fallbackFill)
                        vertexBuffers.add(fallbackBorder)
                    }
                    try {
                        // The end circles take the color of the last link, or index 0 when the
                        // route has no links.
                        val colorIndex: Int = routes.firstOrNull()?.links?.lastOrNull()?.trafficState ?: 0
                        val lastLink = routes.firstOrNull()?.links?.lastOrNull()
                        val fillColor = if (tileRenderer.theme(false) != null) {
                            tileRenderer.theme(false)!!.glColorInfo.findColorArray(colorIndex, false)
                        } else tileRenderer.colorTheme.picker.getColor(ColorType.resolve(colorIndex, DrawLineType.FILL_COLOR, isInitialized(), false), false)
                        val borderColor = if (tileRenderer.theme(false) != null) {
                            tileRenderer.theme(false)!!.glColorInfo.findColorArray(colorIndex, true)
                        } else tileRenderer.colorTheme.picker.getColor(ColorType.resolve(colorIndex, DrawLineType.BORDER_COLOR, isInitialized(), false), false)
                        vertexBuffers.add(borderColor)
                        vertexBuffers.add(fillColor)
                    } catch (e: Exception) {
                        vertexBuffers.add(fallbackFill)
                        vertexBuffers.add(fallbackBorder)
                    }
                } else {
                    vertexBuffers.add(fallbackFill)
                    vertexBuffers.add(fallbackBorder)
                    vertexBuffers.add(fallbackFill)
                    vertexBuffers.add(fallbackBorder)
                }
                // The model view is reset to a pure translation to the center of the current
                // level's bounds, then sent to the uniform at displayMode.
                Matrix.setIdentityM(viewMatrix, 0)
                Matrix.translateM(viewMatrix, 0, MapSession.levelData!!.bounds.centerX().toFloat(), MapSession.levelData!!.bounds.centerY().toFloat(), 0f)
                GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)
                circleObjects.forEachIndexed { i, kncircleObject ->
                    GLES20.glVertexAttrib4fv(viewHeightAttribLocation, floatArrayOf(vertexBuffers[i][0], vertexBuffers[i][1], vertexBuffers[i][2], 1f), 0)
                    // When both coordinates of subCenter are positive, circle 0 keeps the geometry
                    // it had before. Circles 1 to 3 are always moved and resized.
                    if (!(tileRenderer.subCenter.x > 0f) || !(tileRenderer.subCenter.y > 0f) || i > 0) {
                        when (i) {
                            0 -> {
                                kncircleObject.radius = nearRadius
                                kncircleObject.position = anchorPoint2!!
                                kncircleObject.updateInfo()
                            }
                            1 -> {
                                kncircleObject.radius = farRadius
                                kncircleObject.position = anchorPoint2!!
                                kncircleObject.updateInfo()
                            }
                            2 -> {
                                kncircleObject.radius = nearRadius
                                kncircleObject.position = anchorPoint3
                                kncircleObject.updateInfo()
                            }
                            else -> {
                                kncircleObject.radius = farRadius
                                kncircleObject.position = anchorPoint3
                                kncircleObject.updateInfo()
                            }
                        }
                    }
                    var drawCircle = false
                    // The two start circles are shown while the user location is visible and the
                    // camera is away from the start, under the same checks as
                    // isUserVisibleAndRemaining.
                    if (isUserVisibleAndRemaining && i < 2 && isTracking) {
                        val userLoc = userLocation
                        if (userLoc != null && userLoc.isVisible && mapPadding != -1) {
                            drawCircle = true
                        }
                    }
                    if (!drawCircle) {
                        // Start circles are otherwise drawn only when not tracking and mapPadding
                        // is not -1. End circles are drawn only when the end point is on screen.
                        // For example, i = 2 with the end off screen is not drawn.
                        drawCircle = !(i >= 2 || isTracking || mapPadding == -1) || (i >= 2 && GeoUtils.isInMbr(anchorPoint3, getScreenBounds()))
                    }
                    if (drawCircle) {
                        // The cache key joins the circle's vertex key, its id and a fixed suffix.
                        // Interning gives equal keys one shared string instance.
                        MapRenderer.updateAttribute(this, cameraLayer, ("${kncircleObject.mUpdateCount.get()}_${kncircleObject.id}_10").intern(), frameClock.getIndexArray(), kncircleObject.vertices)
                        GLES20.glVertexAttribPointer(this.viewWidthAttribLocation, 2, GLES20.GL_FLOAT, false, 0, 0)
                        // Each vertex holds two floats, which matches the size of 2 in the
                        // attribute pointer, so 64 floats draw a fan of 32 vertices.
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, kncircleObject.vertices.size / 2)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
