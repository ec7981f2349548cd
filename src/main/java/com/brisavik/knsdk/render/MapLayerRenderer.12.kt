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
package com.brisavik.knsdk.render

import android.opengl.GLES20
import android.opengl.Matrix
import android.util.SparseArray
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.gl.BufferCacheEntry
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.util.Arrays

// Draws the route line, border and arrow passes of the map layer renderer.
// It binds the shader uniforms and vertex attributes, uploads route buffers, and issues the draw calls.
class MapLayerRenderer : MapRenderer() {
    // OpenGL handles and cached geometry.
    var useTextureUniform = 0
    var textureSlotUniform = 0
    /**
     * Set to 1 before every textured pass in drawRouteLayer and drawArrowHead; drawRouteLayer sets
     * it to 0 for its first pass when shadowColor is false.
     */
    var arrowEnabledUniformLocation = 0
    var texCoordAttrib = 0
    /**
     * Receives a per-pass value before each draw: offsetPx or gapOffsetPx in the route loop,
     * borderWidth and fillColor - 4 * shadowWidth in drawRouteLayer, borderColor in drawArrowHead.
     */
    var dashOffsetUniform = 0
    /**
     * Set to 3 during the route loop, 31 for the layer and arrow passes, and 0 after the route
     * loop.
     */
    var modeUniform = 0
    /**
     * Only ever given the constant 1.0 through glVertexAttrib1f; no array is enabled for it here,
     * so every vertex reads that constant.
     */
    var widthAttribLocation = 0
    var colorUniform = 0
    var alphaUniformLocation = 0
    var borderWidthUniform = 0
    /**
     * Created with room for four arrays and cleared at the start of each
     * computeRouteDistanceByGroup call.
     */
    val vertexBuffers = ArrayList<FloatArray>(4)
    var anchorPoint2: FloatPoint? = null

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
        if (getResources2() == null || viewMatrix.size <= 1 || routeArray.isEmpty() || routeVertices.isEmpty()) {
            return 0.0f
        }

        val indexedBehind = tileRenderer.getFirstIdx(false)
        var totalDistance2 = 0.0f
        // The result starts at 0 and becomes 1.0 here; nothing later in the method changes it.
        totalDistance2 += 1.0f
        vertexBuffers.clear()

        val colorList = tileRenderer.getColorList(false)
        // This combined scale multiplies every dash pair component below; for example, mapScale 2
        // and baseScale 1.5 give 3.
        val mapScale = this.mapScale * this.baseScale
        val dashPairs = getDashPairs(false)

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
        val currentTime = state0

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
            if (index > getDashPairs(false).size - 1) {
                val lastDash = getDashPairs(false).last()
                gapOffsetPx = (lastDash.first * mapScale) - (2 * (lastDash.second * mapScale))
                offsetPx = lastDash.first * mapScale
            } else {
                val currentDash = getDashPairs(false)[index]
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
                    if (!tileRenderer.getLabelMap(false)!!.containsKey(vertices.contentHashCode()) ||
                        VertexHashLookup.find(
                            vertices,
                            tileRenderer.getLabelMap(false)!!
                        ) == null
                    ) {
                        // intern() makes equal labels the same String instance.
                        val label = "${vertices.contentHashCode()}_${tileRenderer.getTheme(false)?.getId()}_10".intern()
                        tileRenderer.getLabelMap(false)!![vertices.contentHashCode()] = label
                    }

                    val ids = VertexHashLookup.find(vertices, tileRenderer.getLabelMap(false)!!)
                    if (ids != null) {
                        val entry = labelLayer

                        // After updateAttribute for this array, the two pointers read the bound
                        // buffer as 16-byte vertices: x, y at offset 0 and u, v at offset 8.
                        updateAttribute(
                            this,
                            entry,
                            ids as String,
                            groundLayer.getTargetAddresses(),
                            vertices
                        )

                        GLES20.glVertexAttribPointer(
                            viewWidth,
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
                    GLES20.glDisableVertexAttribArray(viewHeight)
                    GLES20.glVertexAttrib1f(widthAttribLocation, 1.0f)
                }

                if (index == 0) {
                    // The per-vertex color path runs when either the arrow flag is set or a theme
                    // exists; otherwise route 0 uses constant colorList entries 3 and 2.
                    if (tileRenderer.getArrowLoadFlag().get() || tileRenderer.getTheme(false) != null) {
                        if (outlineVertices != null) {
                            if (!tileRenderer.getLabelMap(false)!!.containsKey(outlineVertices.contentHashCode()) ||
                                VertexHashLookup.find(outlineVertices, tileRenderer.getLabelMap(false)!!) == null
                            ) {
                                val label = "${outlineVertices.contentHashCode()}_${tileRenderer.getTheme(false)?.getId()}_11".intern()
                                tileRenderer.getLabelMap(false)!![outlineVertices.contentHashCode()] = label
                            }

                            if ((VertexHashLookup.find(outlineVertices, tileRenderer.getLabelMap(false)!!) as String?) != null) {
                                // glVertexAttribPointer records the buffer bound at call time, so
                                // viewHeight reads the outline buffer while position and texture
                                // coordinates keep reading the route buffer set up earlier.
                                GLES20.glEnableVertexAttribArray(viewHeight)

                                val entry = labelLayer
                                val label = "${outlineVertices.contentHashCode()}_${tileRenderer.getTheme(false)?.getId()}_11".intern()
                                updateAttribute(
                                    this,
                                    entry,
                                    label,
                                    groundLayer.getTargetAddresses(),
                                    outlineVertices
                                )

                                // Three floats per vertex, tightly packed, from the start of the
                                // outline buffer.
                                GLES20.glVertexAttribPointer(
                                    viewHeight,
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
                            GLES20.glDisableVertexAttribArray(viewHeight)
                        }

                        if (vertices2 != null) {
                            if (!tileRenderer.getLabelMap(false)!!.containsKey(vertices2.contentHashCode()) ||
                                VertexHashLookup.find(vertices2, tileRenderer.getLabelMap(false)!!) == null
                            ) {
                                // Suffix 12 keeps this entry apart from the route array (10) and
                                // outline array (11) names.
                                val label = "${vertices2.contentHashCode()}_${tileRenderer.getTheme(false)?.getId()}_12".intern()
                                tileRenderer.getLabelMap(false)!![vertices2.contentHashCode()] = label
                            }

                            if ((VertexHashLookup.find(vertices2, tileRenderer.getLabelMap(false)!!) as String?) != null) {
                                val entry = labelLayer
                                val outlineLabel = "${vertices2.contentHashCode()}_${tileRenderer.getTheme(false)?.getId()}_12".intern()
                                updateAttribute(
                                    this,
                                    entry,
                                    outlineLabel,
                                    groundLayer.getTargetAddresses(),
                                    vertices2
                                )

                                GLES20.glVertexAttribPointer(
                                    viewHeight,
                                    3,
                                    GLES20.GL_FLOAT,
                                    false,
                                    0,
                                    0
                                )

                                // Enabled after its pointer is set, so the gapOffsetPx pass below
                                // takes its colors from vertices2.
                                GLES20.glEnableVertexAttribArray(viewHeight)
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
                                viewHeight,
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
                                viewHeight,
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
                    GLES20.glDisableVertexAttribArray(viewHeight)
                    GLES20.glVertexAttrib4f(viewHeight, 1.0f, 1.0f, 1.0f, 1.0f)

                    // The arrow buffer is named by its hashCode with suffix 13 and no theme id;
                    // for a java.nio buffer, hashCode depends on its remaining elements.
                    if (!tileRenderer.getLabelMap(false)!!.containsKey(arrowVtx(false).hashCode()) ||
                        tileRenderer.getLabelMap(false)?.get(arrowVtx(false).hashCode()) == null
                    ) {
                        tileRenderer.getLabelMap(false)!![arrowVtx(false).hashCode()] = "${arrowVtx(false).hashCode()}_13".intern()
                    }

                    val cacheKey = tileRenderer.getLabelMap(false)!![arrowVtx(false).hashCode()]
                    if (cacheKey != null) {
                        val cache = labelLayer
                        val targetAddresses = groundLayer.getTargetAddresses()
                        val fb = arrowVtx(false)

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
                        GLES20.glVertexAttribPointer(viewWidth, 2, GLES20.GL_FLOAT, false, 0, 0)

                        // drawRouteSegments gets indexedBehind for both index arguments, the
                        // gapOffsetPx value and an empty SparseArray.
                        if (route != null) {
                            drawRouteSegments(
                                false,
                                indexedBehind,
                                route,
                                gapOffsetPx,
                                indexedBehind,
                                SparseArray()
                            )
                        }
                    }

                } else if (vertices != null) {
                    // Routes other than 0 always use constant colors: colorList[1] for the
                    // offsetPx pass, then colorList[0] for the gapOffsetPx pass.
                    GLES20.glVertexAttrib4f(
                        viewHeight,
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
                        viewHeight,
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
        GLES20.glDisableVertexAttribArray(viewHeight)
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
        GLES20.glUniform1f(borderWidthUniform, if (cameraCurrent.getZoom() > 3.0f) shadowColor2 else 0.2f)

        GLES20.glEnableVertexAttribArray(texCoordAttrib)
        if (shadowColor) {
            // The textured path takes its color from colorUniform, so the per-vertex color array
            // is turned off.
            GLES20.glDisableVertexAttribArray(viewHeight)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tileRenderer.getTailBitmap().textureIds[0])
            GLES20.glUniform1f(tileOffsetY, 250.0f)
            val color = tileRenderer.getColor(isIndoor)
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
        val roadLayer = roadLayer
        val verticesList = tileRenderer.getVertices(isIndoor)
        // Named like route arrays in the loop (content hash plus 10) but without the theme id, and
        // stored in roadLayer with the alternate address list.
        val key = verticesList?.contentHashCode().toString() + "_10"
        val mTargetAddressesAlt = groundLayer.getTargetAddressesAlt()
        updateAttribute(
            this,
            roadLayer,
            key,
            mTargetAddressesAlt,
            tileRenderer.getVertices(isIndoor)!!
        )
        GLES20.glVertexAttribPointer(
            viewWidth,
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
                viewHeight,
                tileRenderer.getColor(isIndoor),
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
            tileRenderer.getVertexCount(isIndoor) / 4
        )
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)
        // Switches the textured path to the tail-only texture and slot value 0 for the second
        // pass.
        if (shadowColor) {
            GLES20.glBindTexture(
                GLES20.GL_TEXTURE_2D,
                tileRenderer.getTailOnlyBitmap().textureIds[0]
            )
            GLES20.glUniform1f(tileOffsetY, 250.0f)
            GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
            GLES20.glUniform1i(textureSlotUniform, 0)
        }

        GLES20.glUniform1f(borderWidthUniform, if (cameraCurrent.getZoom() > 3.0f) shadowColor2 else 0.23f)
        GLES20.glVertexAttrib4f(viewHeight, 1.0f, 1.0f, 1.0f, 1.0f)
        // Example: fillColor 20 and shadowWidth 2 give 12 for this pass.
        GLES20.glUniform1f(dashOffsetUniform, fillColor - 4 * shadowWidth)
        GLES20.glDrawArrays(
            GLES20.GL_TRIANGLES,
            0,
            tileRenderer.getVertexCount(isIndoor) / 4
        )
        // Third pass only when zoomed past 3 with tilt under 4.5; it reuses the white constant and
        // the vertex pointers set above.
        if (cameraCurrent.getZoom() > 3.0f && cameraCurrent.getTilt() < 4.5f) {
            if (shadowColor) {
                GLES20.glBindTexture(
                    GLES20.GL_TEXTURE_2D,
                    tileRenderer.getTailShadowBitmap().textureIds[0]
                )
                GLES20.glUniform1f(tileOffsetY, 250.0f)
                GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
                GLES20.glUniform1i(textureSlotUniform, 24)
            }

            GLES20.glUniform1f(borderWidthUniform, 1.0f)
            GLES20.glDrawArrays(
                GLES20.GL_TRIANGLES,
                0,
                tileRenderer.getVertexCount(isIndoor) / 4
            )
        }

        if (!shadowColor) {
            GLES20.glDisableVertexAttribArray(viewHeight)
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
            val position = renderer.getLabelPos(isTripValue)

            // translateM then rotateM multiplies on the right, so the arrow is rotated about its
            // own origin before being moved to position.
            Matrix.translateM(
                viewMatrix, 0,
                position.x, position.y, 0.0f
            )

            val angle = renderer.getHalfWidth(isTripValue) + 270.0f
            Matrix.rotateM(
                viewMatrix, 0, angle, 0f, 0f, 1f
            )
        }

        GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)

        val arrowBuffer = tileRenderer.getArrowVertices(isTrip)
        // Arrays.hashCode gives the same value as contentHashCode, so this name follows the scheme
        // used elsewhere; suffix 11 keeps it apart from the layer array's suffix 10 in roadLayer.
        val key = Arrays.hashCode(arrowBuffer).toString() + "_11"
        val sourceAddresses = groundLayer.getTargetAddressesAlt()

        updateAttribute(this, roadLayer, key, sourceAddresses, arrowBuffer)
        GLES20.glVertexAttribPointer(
            viewWidth,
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
            tileRenderer.getArrowBitmap().textureIds[0]
        )
        GLES20.glUniform1f(tileOffsetY, 250.0f)
        GLES20.glUniform1i(modeUniform, 31)
        GLES20.glUniform1f(
            borderWidthUniform,
            if (cameraCurrent.getZoom() > 3.0f) shadowWidth else 0.225f
        )
        GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
        GLES20.glUniform1i(textureSlotUniform, 24)
        // One triangle fan over all arrow vertices, four floats each.
        GLES20.glDrawArrays(
            GLES20.GL_TRIANGLE_FAN,
            0,
            tileRenderer.getArrowVertices(isTrip).size / 4
        )
        // Shadow pass with a fixed 0.8 and the arrow shadow texture; the matrix and pointers stay
        // as set above.
        if (cameraCurrent.getZoom() > 3.0f && cameraCurrent.getTilt() < 4.5f) {
            GLES20.glUniform1f(borderWidthUniform, 0.8f)
            GLES20.glBindTexture(
                GLES20.GL_TEXTURE_2D,
                tileRenderer.getArrowShadowBitmap().textureIds[0]
            )
            GLES20.glUniform1f(tileOffsetY, 250.0f)
            GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
            GLES20.glUniform1i(textureSlotUniform, 24)
            GLES20.glDrawArrays(
                GLES20.GL_TRIANGLE_FAN,
                0,
                tileRenderer.getArrowVertices(isTrip).size / 4
            )
        }
    }
}
