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
package com.brisavik.knsdk.render

import android.content.Context
import android.opengl.GLES20
import android.opengl.Matrix
import android.util.SparseArray
import com.brisavik.knsdk.cache.Texture
import com.brisavik.knsdk.gl.BufferCache
import com.brisavik.knsdk.gl.BufferCacheEntry
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.style.MapStyler
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.nio.Buffer
import java.util.Arrays

/**
 * Renderer for one map layer. GPU buffers are found through string keys built from array hash
 * codes, and those keys are stored in tileRenderer.vertexKeyMap(true) the first time an array is
 * seen.
 */
class MapLayerRenderer(
    styler: MapStyler,
    secondaryStyler: MapStyler,
    layerType: Int,
    context: Context,
    scale: Float,
    dipUtils: DipUtils,
) : MapRenderer(styler, secondaryStyler, layerType, context, scale, dipUtils) {

    /**
     * Cleared at the start of every route pass. In setCarCanvases, a lambda parameter and a local
     * with the same name shadow this field.
     */
    val vertexBuffers = ArrayList<FloatArray>(4)
    /**
     * The fields below are passed as GL attribute or uniform locations and hold 0 until assigned.
     */
    var widthAttribLocation = 0
    var alphaUniformLocation = 0
    var dashOffsetUniform = 0
    var texCoordAttrib = 0
    var useTextureUniform = 0
    var modeUniform = 0
    var arrowEnabledUniformLocation = 0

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
        if ((controller2 == null || viewMatrix.size <= 1) || (routeArray.isEmpty() || routeVertices.isEmpty())) return 0.0f

        var lineOpacity = 0.0f

        // This index sets both the number of leading vertices skipped and the default arrow range
        // further down.
        val cacheKey = tileRenderer.passedSegmentIndex(true)
        lineOpacity = 1.0f

        vertexBuffers.clear()

        val uniformValues = tileRenderer.routeColors(true)

        val globalScale = getScale()
        val totalScale = getZoomScale() * globalScale
        // Both values are scaled by zoom times global scale. For example, a pair of (10, 4) at
        // zoom 2 and scale 1.5 gives a total of 3, so 30 and 12.
        val dashPattern = getDashPattern(true).first()
        val gapWidth = dashPattern.first.toFloat() * totalScale
        val lineWidth = dashPattern.second.toFloat() * totalScale

        val layerKey = getLayerKey()
        val state0Map = tileRenderer.routeLineColors()

        val flatBuffer = routeVertices.firstOrNull()
        // Falls back to an empty key when no state key exists, and the map lookups then simply
        // return null.
        val state0 = renderStateKey(getRenderState()) ?: ""
        val layerMap = tileRenderer.arrowSegmentMap()[state0]
        val arrowBuffer = layerMap?.get(layerKey)

        val countMap = tileRenderer.arrowRangeMap()[state0]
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
        val duration = getDashPattern(true).last().first.toFloat() * totalScale
        val minusDash = getDashPattern(true).last().first.toFloat() * totalScale -
            getDashPattern(true).last().second.toFloat() * totalScale * 2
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
        if (!flatBuffer.isNullOrEmpty()) flatBuffer.let { _flatBuffer ->
            if (!tileRenderer.vertexKeyMap(true).containsKey(Arrays.hashCode(_flatBuffer)) ||
                findVertexKey(_flatBuffer, tileRenderer.vertexKeyMap(true)) == null
            ) {
                tileRenderer.vertexKeyMap(true)[Arrays.hashCode(_flatBuffer)] =
                    (Arrays.hashCode(_flatBuffer).toString() + "_" + tileRenderer.routeTheme(true)?.id.toString() + "_10").intern()
            }
            findVertexKey(_flatBuffer, tileRenderer.vertexKeyMap(true))?.let { id ->
                bindVertexBuffer(
                    labelLayer,
                    id,
                    groundLayer.routeBufferIds(),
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
                    .get() || tileRenderer.routeTheme(true) != null
            ) {
                // Per-vertex colors are read as 3 tightly packed floats per vertex, from a
                // separate buffer keyed with suffix _11.
                if (textBone != null) {
                    if (!tileRenderer.vertexKeyMap(true).containsKey(Arrays.hashCode(textBone)) ||
                        findVertexKey(textBone, tileRenderer.vertexKeyMap(true)) == null
                    ) {
                        tileRenderer.vertexKeyMap(true)[Arrays.hashCode(textBone)] =
                            (Arrays.hashCode(textBone).toString() + "_" + tileRenderer.routeTheme(true)?.id.toString() + "_11").intern()
                    }
                    findVertexKey(textBone, tileRenderer.vertexKeyMap(true))?.let { _ ->
                        GLES20.glEnableVertexAttribArray(routeColorUniform)
                        // Rebuilds the same _11 key as above instead of reusing the found id.
                        val k = (Arrays.hashCode(textBone).toString() + "_" + tileRenderer.routeTheme(true)?.id.toString() + "_11").intern()
                        bindVertexBuffer(labelLayer, k, groundLayer.routeBufferIds(), textBone)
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
                            (Arrays.hashCode(requireTextRouteResource).toString() + "_" + tileRenderer.routeTheme(true)?.id.toString() + "_12").intern()
                    }
                    findVertexKey(requireTextRouteResource, tileRenderer.vertexKeyMap(true))?.let { _ ->
                        val k = (Arrays.hashCode(requireTextRouteResource).toString() + "_" + tileRenderer.routeTheme(true)?.id.toString() + "_12").intern()
                        bindVertexBuffer(labelLayer, k, groundLayer.routeBufferIds(), requireTextRouteResource)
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
            if (!tileRenderer.vertexKeyMap(true).containsKey(arrowVtx(true).hashCode()) ||
                tileRenderer.vertexKeyMap(true)[arrowVtx(true).hashCode()] == null
            ) {
                tileRenderer.vertexKeyMap(true)[arrowVtx(true).hashCode()] =
                    (arrowVtx(true).hashCode().toString() + "_13").intern()
            }

            tileRenderer.vertexKeyMap(true)[arrowVtx(true).hashCode()]?.let { id ->
                val bufferCache: BufferCache? = labelLayer
                val bufferIds = groundLayer.routeBufferIds()
                val buffer: Buffer = arrowVtx(true)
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
                    routeMatching, minusDash, arrowCount.last, arrowBuffer ?: SparseArray()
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
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, groundLayer.quadBufferIds()[0])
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
                            bindVertexBuffer(
                                overlayLayer,
                                (canvas.vertexKey() + "_10").intern(),
                                groundLayer.canvasBufferIds(),
                                vertexBuffers,
                            )
                            GLES20.glVertexAttribPointer(positionUniform, 2, GLES20.GL_FLOAT, false, 0, 0)
                            // 2 floats per vertex, so 8 floats draw a 4-vertex fan (a quad).
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexBuffers.size / 2)
                            groundLayer.unbindArrayBuffer()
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
                    bindVertexBuffer(
                        overlayLayer,
                        Arrays.hashCode(vertexBuffers).toString().intern(),
                        groundLayer.canvasBufferIds(),
                        vertexBuffers,
                    )
                    GLES20.glVertexAttribPointer(positionUniform, 2, GLES20.GL_FLOAT, false, 0, 0)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexBuffers.size / 2)
                    groundLayer.unbindArrayBuffer()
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
}
