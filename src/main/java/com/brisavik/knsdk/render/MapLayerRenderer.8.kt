/*
 * Draws the visible map ground objects (segment polylines, polygons, circles and plain polylines)
 * with OpenGL ES 2.0, using one shader program whose mode, texture and width uniforms change per
 * object type. The shared base buffer feeds the tileOffsetX attribute for the whole pass. Each
 * object's arrays are uploaded through MapRenderer.updateAttribute under string keys built from
 * the object's vertex key and a suffix. The color attribute at viewHeightAttribLocation switches
 * between a constant value and a per-vertex array, so each branch must leave it disabled or reset
 * for the next object.
 */
package com.brisavik.knsdk.render

import android.opengl.GLES20
import android.opengl.Matrix
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSegmentPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.session.MapSession

class MapLayerRenderer : MapRenderer() {

    /**
     * Scratch vertex arrays passed to updateToInLinePatternArrow when the direction-arrow pattern
     * is drawn on a segment polyline.
     */
    @JvmField
    val vertexBuffers: ArrayList<FloatArray> = ArrayList(4)
    @JvmField
    var texCoordAttrib: Int = 0
    @JvmField
    var widthAttribLocation: Int = 0
    @JvmField
    var alphaUniformLocation: Int = 0
    @JvmField
    var dashOffsetUniform: Int = 0
    @JvmField
    var useTextureUniform: Int = 0
    @JvmField
    var modeUniform: Int = 0
    @JvmField
    var arrowEnabledUniformLocation: Int = 0

    override fun stopAnimation() {
        // With no resources or no ground objects, it returns before touching any GL state.
        resources ?: return
        val objects: List<KNMapGroundObjectConstants> = groundObjects
        if (objects.isEmpty()) {
            return
        }
        GLES20.glDisableVertexAttribArray(tileOffsetX)
        Matrix.setIdentityM(viewMatrix, 0)
        val viewMatrix2 = viewMatrix
        // Both calls need an active MapSession; the !! throws if there is none. The view matrix
        // becomes a translation to the centre of the session bounds.
        val fCenterX = MapSession.current()!!.bounds().centerX()
        val fCenterY = MapSession.current()!!.bounds().centerY()
        Matrix.translateM(viewMatrix2, 0, fCenterX, fCenterY, 0f)
        GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)
        groundLayer.currentTexture()?.bind()
        val scaleFactor = currentScale()
        val dashScale = densityScale() * scaleFactor
        // The first base buffer id is bound as GL_ARRAY_BUFFER, and tileOffsetX reads two GL_FLOAT
        // values per vertex from it. It stays enabled for the whole loop and is disabled only at
        // the end.
        val vbos = groundLayer.baseBufferIds()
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
                val lineWidthPx = dipConverter().toPixel(segPoly.lineWidth)
                val strokeWidthPx = dipConverter().toPixel(segPoly.strokeLineWidth)
                // Both widths are scaled by density times the current scale. For example,
                // lineWidthPx 10, strokeWidthPx 4 and a dashScale of 2 give an inner width of 20
                // and an outer width of 28.
                val innerWidth = dashScale * lineWidthPx
                val outerWidth = (lineWidthPx + strokeWidthPx) * dashScale
                val widthDifference = (segPoly.lineWidth - segPoly.strokeLineWidth) * dashScale
                val mapLayer2 = "${segPoly.innerVtxKey}_10".intern()
                // The buffer interleaves four floats per vertex (stride 16 bytes): a 2-float
                // position at offset 0 and a 2-float texture coordinate at offset 8.
                MapRenderer.updateAttribute(this, poiLayer, mapLayer2, groundLayer.objectBufferIds(), segPoly.vertexBuffer)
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
                        MapRenderer.updateAttribute(this, poiLayer, mapLayer3, groundLayer.objectBufferIds(), lineColorVtx)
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
                        val ctx = renderContext()
                        val program = glProgram()
                        val buffer = arrowBuffer()
                        // The last argument is true only when the display scale differs from 1.
                        // Any exception from the arrow drawing is printed and does not stop the
                        // loop.
                        val chk = dipConverter().displayScale() == 1.0f
                        segPoly.updateToInLinePatternArrow(viewMatrix3, vertexBuffers, this, ctx, program, buffer, true xor chk)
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
                MapRenderer.updateAttribute(this, poiLayer, mapLayer5, groundLayer.objectBufferIds(), vertices)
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
                    MapRenderer.updateAttribute(this, poiLayer, mapLayer6, groundLayer.objectBufferIds(), indexBuffer)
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
                    val lineWidth = Math.max(dipConverter().toLineWidth(strokeWidth), getZoomLevel2())
                    val lineIndexBuffer = if (isPolygon) {
                        (obj as KNMapPolygon).lineIndexBuffer
                    } else {
                        (obj as KNMapCircle).lineIndexBuffer
                    }
                    if (lineIndexBuffer.size >= 2) {
                        // This key is built from the array's hashCode. On the JVM that hash is
                        // identity-based, so a new lineIndexBuffer array produces a new key.
                        val mapLayer7 = "${lineIndexBuffer.hashCode()}_12".intern()
                        MapRenderer.updateAttribute(this, poiLayer, mapLayer7, groundLayer.objectBufferIds(), lineIndexBuffer)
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
            val cursor2x3 = groundLayer.objectBufferIds()
            val poly = obj
            MapRenderer.updateAttribute(this, poiLayer, mapLayer4, cursor2x3, poly.vertexBuffer)
            GLES20.glVertexAttribPointer(viewWidthAttribLocation, 2, 5126, false, 0, 0)
            GLES20.glLineWidth(Math.max(dipConverter().toLineWidth(poly.lineWidth), getZoomLevel2()))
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

}
