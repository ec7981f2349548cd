/*
 * Draws the map's line and polygon layer geometry with OpenGL ES 2.0 by overriding two MapRenderer
 * hooks. resetTracking sets a translation matrix and walks groundTiles. For each polygon or line
 * request, it uploads each part's vertex and index bytes through uploadBytes and issues indexed
 * draws. Colour comes from a constant attribute at ATTRIBUTE_COUNT, and line widths from
 * glLineWidth. The frame shares state with the base class: projectionMatrix, cameraMoving (which
 * picks primary or alternate styles), scaleFactor and anchorX (for widths), and renderPending
 * (which decides whether renderUpdateCommand is notified). startTracking reuses the same matrix to
 * draw a four-vertex fan.
 */
package com.brisavik.knsdk.render

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.brisavik.knsdk.label.FetchFlaggedListRequest
import com.brisavik.knsdk.DbSyncCallback
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
import com.brisavik.knsdk.map.knmapstyler.style.styleattr.KNDimensionType
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.style.LineStyle
import com.brisavik.knsdk.style.PolygonStyle

/**
 * Takes the GLSurfaceView only to pass it to MapRenderer; every field used below lives in the base
 * class.
 */
class MapLayerRenderer(
    renderSurface: GLSurfaceView,
) : MapRenderer(renderSurface) {

    // Draws the line and polygon layer geometry that is visible at the current zoom level.
    override fun resetTracking() {
        // Nothing is drawn, and the render-update step at the end is skipped, when there are no
        // tiles or no camera state.
        if (groundTiles.isEmpty() || cameraState2 == null) return
        // glUniformMatrix4fv below reads 16 floats from offset 0; this guard only rules out an
        // empty or one-element array.
        if (projectionMatrix.size <= 1) return

        // The matrix is reset to identity before translating, so the shift to the bounds centre
        // does not pile up over frames. levelData must be non-null here or the !! throws.
        Matrix.setIdentityM(projectionMatrix, 0)
        Matrix.translateM(
            projectionMatrix,
            0,
            MapSession.levelData!!.bounds.centerX(),
            MapSession.levelData!!.bounds.centerY(),
            0f
        )
        // displayMode is passed as the uniform location that receives the matrix.
        GLES20.glUniformMatrix4fv(displayMode, 1, false, projectionMatrix, 0)

        // The frame callback runs once per call, before any geometry is drawn, and only when one
        // is set.
        frameClock.callback?.onFrame()

        for (styles in groundTiles) {
            // zoomLevel and maxZoomLevel are renderer fields, not per-tile values, so once
            // zoomLevel exceeds maxZoomLevel every tile is skipped.
            if (!(zoomLevel <= maxZoomLevel)) continue

            // The cast is unchecked: any entry in groundTiles that is not a DbSyncCallback throws
            // here. A request without boundsInfo is skipped.
            val request = styles as DbSyncCallback
            val geom = request.boundsInfo ?: continue

            when (request.geometryType) {
                GeometryLayerType.POLYGON -> {
                    // Style kind 1 takes its fill colour from the renderer, not from a polygon style.
                    var polygonStyle: PolygonStyle? = null
                    if (request.styleKind != 1) {
                        // While the camera is moving the alternate style is used, otherwise the
                        // primary one. A non-PolygonStyle result skips the whole request through
                        // the outer loop's continue.
                        val chosen = if (cameraMoving) geom.alternateStyle else geom.primaryStyle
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
                                pipeBundle.vertexName,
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
                                attr_pos,
                                2,
                                GLES20.GL_FLOAT,
                                false,
                                0,
                                0
                            )
                            val shaderSlot = ATTRIBUTE_COUNT
                            // Kind 1 uses colorPair (second while moving, first otherwise) when
                            // colorIndex is negative, else backgroundColor2. Other kinds use the
                            // style colour.
                            val tintRgba =
                                if (request.styleKind == 1) {
                                    if (request.colorIndex < 0) {
                                        if (cameraMoving) colorPair.second else colorPair.first
                                    } else {
                                        backgroundColor2
                                    }
                                } else {
                                    // polygonStyle stays null only on the kind-1 path, so it is
                                    // set whenever this branch runs.
                                    polygonStyle!!.color
                                }
                            // glVertexAttrib4fv sets one constant RGBA value that applies to every
                            // vertex drawn while this attribute has no enabled array.
                            GLES20.glVertexAttrib4fv(shaderSlot, tintRgba, 0)
                            val polyIdxRaw = pipeBundle.polygonIndexBytes
                            if (polyIdxRaw != null) {
                                // Indices are 16-bit, so the byte count is halved. For example, 18
                                // bytes gives 9 indices, which is three triangles.
                                val tripleCount = polyIdxRaw.size shr 1
                                // Fewer than three indices cannot form a triangle, so the fill
                                // draw is skipped.
                                if (tripleCount >= 3) {
                                    uploadBytes(
                                        carShadowTexture,
                                        pipeBundle.polygonIndexName,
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
                                val viewW = if (polygonStyle.borderUnit == KNDimensionType.METER) {
                                    FetchFlaggedListRequest.metersToPixels(polygonStyle.borderWidth / scaleFactor)
                                } else {
                                    FetchFlaggedListRequest.dpToPixels(polygonStyle.borderWidth)
                                }
                                GLES20.glLineWidth(Math.max(viewW, anchorX))
                                // This replaces the fill colour in the same constant attribute, so
                                // the border draw must come after the fill draw.
                                GLES20.glVertexAttrib4fv(
                                    ATTRIBUTE_COUNT,
                                    polygonStyle.borderColor,
                                    0
                                )
                                val ringIdxRaw = pipeBundle.indexBytes
                                if (ringIdxRaw != null) {
                                    // Line mode uses index pairs: 8 bytes gives 4 indices, which
                                    // is two segments. At least two indices are needed for one
                                    // segment.
                                    val lineCount = ringIdxRaw.size shr 1
                                    if (lineCount >= 2) {
                                        uploadBytes(
                                            carShadowTexture,
                                            pipeBundle.indexName,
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
                            if (cameraMoving) geom.alternateStyle else geom.primaryStyle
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
                                    roadElementBundle.vertexName,
                                    0,
                                    frameClock.lineHandles,
                                    34962,
                                    roadElementBundle.vertexBytes,
                                    1L
                                )
                                GLES20.glVertexAttribPointer(
                                    attr_pos,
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
                                    if (lineStyle.widthUnit == KNDimensionType.METER) FetchFlaggedListRequest.metersToPixels(
                                        lineStyle.width / scaleFactor
                                    ) else FetchFlaggedListRequest.dpToPixels(
                                        lineStyle.width
                                    )
                                lineWidthPx = Math.max(lineWidthPx, anchorX)
                                val shaderSlot = ATTRIBUTE_COUNT
                                // The outline is drawn first as a wider line underneath the line itself.
                                if (lineStyle.hasOutline) {
                                    // The outline width adds the outline amount to the already
                                    // clamped line width. For example, a 3 px line with a 2 px
                                    // outline draws a 5 px line underneath, leaving 1 px showing
                                    // on each side.
                                    GLES20.glLineWidth(
                                        Math.max(
                                            lineWidthPx + if (lineStyle.outlineUnit == KNDimensionType.METER) FetchFlaggedListRequest.metersToPixels(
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
                                            roadElementBundle.indexName,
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
                                                roadElementBundle.indexName,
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
        if (renderPending || (if (groundObjects != null) groundObjects!!.size else 0) <= 1) {
            if (renderUpdateCommand != null) {
                // The listener, if set, is told to update with the value 2880.
                renderUpdateCommand!!.onUpdateRenderer(2880)
            }
            renderPending = false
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
}
