/*
 * Draws map geometry and overlay objects with OpenGL ES 2.0 from state held by the base renderer.
 * The method named onResume runs the tile pass. It walks the cached layers in order, drawing flat
 * line and polygon layers without depth testing and building layers with depth and texture mode
 * on, and it switches GL state only when the layer kind changes. The method named releaseResources
 * draws pending ground polygons, then screen-anchored text labels. Both methods reset the
 * attributes, uniforms and buffer bindings they changed so later passes start from a known state.
 */
package com.brisavik.knsdk.render

import android.opengl.GLES20
import android.opengl.Matrix
import com.brisavik.knsdk.label.FetchFlaggedListRequest
import com.brisavik.knsdk.label.ResourceCache
import com.brisavik.knsdk.layer.DbLayerData
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
import com.brisavik.knsdk.map.knmapstyler.style.styleattr.KNDimensionType
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSimpleText
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.style.LineStyle
import com.brisavik.knsdk.style.PolygonStyle

// Draws geometry layers, ground objects and simple text with their GL attributes.
class MapLayerRenderer : MapRenderer() {
    /**
     * Shader attribute and uniform locations used by the passes below; they stay 0 until assigned,
     * and each pass toggles them and resets them before returning.
     */
    var widthAttribLocation = 0
    var alphaUniformLocation = 0
    var useTextureUniform = 0
    var modeUniform = 0
    var arrowEnabledUniformLocation = 0
    override fun onResume() {
        // Draws one line layer part by part, uploading each part's vertices under its vertexKey so
        // the cache can reuse the GL buffer. The style is secondaryStyle while the camera moves
        // and primaryStyle otherwise.
        fun drawLinePolygons(dbParts: DbLayerData) {
            val style = if (cameraMoving) dbParts.boundsInfo?.secondaryStyle else dbParts.boundsInfo?.primaryStyle

            // A missing boundsInfo, a missing style or a non-line style draws nothing for this
            // layer.
            if (style !is LineStyle) return

            for (part in dbParts.parts ?: return) {
                // Parts with no vertex bytes, or an empty array, are skipped without ending the
                // loop.
                val vertexData = part.vertexBytes ?: continue
                if (vertexData.isEmpty()) continue

                uploadBytes(iconShader, part.vertexKey, 0, bufferHandles.lineHandles, GLES20.GL_ARRAY_BUFFER, vertexData, -1L)

                // Each vertex is two tightly packed floats, an x,y pair.
                GLES20.glVertexAttribPointer(columnCount, 2, GLES20.GL_FLOAT, false, 0, 0)

                // Meter widths are divided by scaleFactor before conversion, dip widths are
                // converted directly, and either result is raised to at least anchorX pixels.
                val lineWidth = if (style.widthUnit == KNDimensionType.METER) {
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
                    val outlineWidth = lineWidth + if (style.outlineUnit == KNDimensionType.METER) {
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
                                bufferHandles.lineHandles,
                                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                                outlineIndices,
                                -1L,
                            )

                            GLES20.glDrawElements(GLES20.GL_LINES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0)
                            bufferHandles.unbind()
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
            val style = if (cameraMoving) dbParts.boundsInfo!!.secondaryStyle else dbParts.boundsInfo!!.primaryStyle
            val polygonStyle = style as PolygonStyle

            for (part in dbParts.parts ?: return) {
                val vertexData = part.vertexBytes ?: continue

                if (vertexData.isEmpty()) continue

                uploadBytes(carShadowTexture, part.vertexKey, 0, bufferHandles.polygonHandles, GLES20.GL_ARRAY_BUFFER, vertexData, -1L)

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
                            bufferHandles.polygonHandles,
                            GLES20.GL_ELEMENT_ARRAY_BUFFER,
                            indices,
                            -1L,
                        )
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0)
                        bufferHandles.unbind()
                    }
                }

                // Outline
                if (polygonStyle.outlined) {
                    // The outline width comes from the style's width field, converted by unit and
                    // raised to at least anchorX pixels.
                    val lineWidth = if (polygonStyle.widthUnit == KNDimensionType.METER) {
                        Math.max(FetchFlaggedListRequest.metersToPixels(polygonStyle.width / scaleFactor), anchorX)
                    } else {
                        Math.max(FetchFlaggedListRequest.dipToPixelsAlt(polygonStyle.width), anchorX)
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
                                bufferHandles.polygonHandles,
                                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                                outlineIndices,
                                -1L,
                            )
                            GLES20.glDrawElements(GLES20.GL_LINES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0)
                            bufferHandles.unbind()
                        }
                    }
                }

                // Both bindings are cleared per part because fill and outline each bind an element
                // buffer.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
            }
        }

        // The pass runs only when there are cached layers and cameraState2 is set.
        if (tileCache.isNotEmpty()) {
            if (cameraState2 != null) {
                // Resets the model matrix and moves it to the centre of the level bounds;
                // MapSession.levelData must be non-null here.
                Matrix.setIdentityM(projectionMatrix, 0)
                Matrix.translateM(
                    projectionMatrix,
                    0,
                    MapSession.levelData!!.bounds.centerX(),
                    MapSession.levelData!!.bounds.centerY(),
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
                                GLES20.glUniform1f(buildingScaleUniform, cameraState.buildingHeight / 50.0F)
                                if (cameraState.buildingHeight > 0.0F) {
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
                                    val style = if (cameraMoving) dbCallback.boundsInfo?.secondaryStyle else dbCallback.boundsInfo?.primaryStyle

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
                                                bufferHandles.otherHandles,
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
                                                attribSize,
                                                GLES20.GL_FLOAT,
                                                false,
                                                attribStride * 4,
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
                                                        bufferHandles.otherHandles,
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
        if (resources2 == null || groundObjectPendingMap.isEmpty()) {
            return
        }
        // Turns off the texture-coordinate array, which the polygon draws do not use.
        GLES20.glDisableVertexAttribArray(tileOffsetX)
        Matrix.setIdentityM(getViewMatrix(), 0)
        // Centres the view matrix on the current level's view bounds; currentLevelData() must be
        // non-null.
        Matrix.translateM(getViewMatrix(), 0, MapSession.currentLevelData()!!.viewBounds().centerX(), MapSession.currentLevelData()!!.viewBounds().centerY(), 0.0f)
        GLES20.glUniformMatrix4fv(getMatrixUniform(), 1, false, getViewMatrix(), 0)

        // INDEX MAP TICK
        groundLayer.indexMap?.tick()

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
                            groundLayer.fetchIndexedVertices(),
                            vertexBuffer,
                        )

                        // Positions are two floats per vertex, bound at the viewWidth attribute.
                        GLES20.glVertexAttribPointer(viewWidth, 2, GLES20.GL_FLOAT, false, 0, 0)

                        var fillColor = polygon.innerFillColor
                        // A polygon without a fill colour gets all-zero components, so its fill is
                        // fully transparent.
                        if (fillColor == null) {
                            fillColor = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
                        }

                        GLES20.glVertexAttrib4fv(viewHeight, fillColor, 0)

                        // Keys are the polygon's innerVtxKey with a suffix, _10 for vertices and
                        // _11 for indices. Interning makes equal keys share one String instance.
                        MapRenderer.updateAttribute(
                            this,
                            poiLayer,
                            "${polygon.innerVtxKey}_11".intern(),
                            groundLayer.fetchIndexedVertices(),
                            polygon.lineIndexBuffer,
                        )

                        // Draw triangles
                        GLES20.glDrawElements(
                            GLES20.GL_TRIANGLES,
                            polygon.lineIndexBuffer.size,
                            GLES20.GL_UNSIGNED_INT,
                            0,
                        )

                        // Sets the line colour after the fill; the stroke branch sets it again
                        // before drawing.
                        GLES20.glVertexAttrib4fv(viewHeight, polygon.innerLineColor, 0)

                        // Draw stroke
                        val strokeWidth = polygon.strokeWidth

                        // A stroke width of zero or less draws no outline.
                        if (strokeWidth > 0.0f) {
                            // The stroke width is converted from dip and raised to at least
                            // zoomLevel2 pixels.
                            val pixelWidth = Math.max(kndipUtils.dipToPixels(strokeWidth), zoomLevel2)

                            val lineIndices = polygon.lineIndexBuffer

                            // The stroke index buffer is keyed by the hash code of the index array
                            // with an _12 suffix.
                            updateAttribute(
                                this,
                                poiLayer,
                                "${lineIndices.hashCode()}_12".intern(),
                                groundLayer.fetchIndexedVertices(),
                                lineIndices,
                            )

                            GLES20.glLineWidth(pixelWidth)
                            GLES20.glVertexAttrib4fv(viewHeight, polygon.innerLineColor, 0)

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
        if (renderPending.get()) {
            if (simpleTextMap.isNotEmpty()) {
                // Both uniforms switch to label mode and are reset to 0 at the end of the method.
                GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
                GLES20.glUniform1i(modeUniform, 1)

                // All labels share one texture-coordinate buffer, the first entry of
                // tailShadowBitmap, bound once before the loop.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, groundLayer.tailShadowBitmap[0])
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
                        MapRenderer.worldToScreenPoint(this, knText.position.x, knText.position.y, knText.convPos)

                        // Reset model
                        Matrix.setIdentityM(getViewMatrix(), 0)

                        // Each label is drawn with its own matrix, translated to its projected
                        // point.
                        Matrix.translateM(getViewMatrix(), 0, knText.convPos.x, knText.convPos.y, 0F)
                        GLES20.glUniformMatrix4fv(getMatrixUniform(), 1, false, getViewMatrix(), 0)

                        // Texture Cache
                        var textureId: Int = -1

                        // The key joins cachedState0 and the label key, so a new cachedState0
                        // value looks up, and requests, fresh textures.
                        val texKey = "${cachedState0}_$key"
                        val tex = styleName?.getTexture(texKey)

                        // On a hit the first texture id is used. On a miss the texture is
                        // requested with the mesh id and version as text, and textureId stays -1,
                        // so the label is skipped this frame.
                        if (tex != null) {
                            textureId = tex.textureIds[0]
                        } else {
                            // Not cached yet: request the label texture, draw it on a later frame
                            styleName?.let { textureCache ->
                                val textParams =
                                    arrayOf(
                                        "id : ${knText.meshId}",
                                        "version: ${knText.meshVersion}",
                                    )

                                ResourceCache.fillFromMesh(
                                    kndipUtils,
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
                                groundLayer.tailOnlyBitmap,
                                knText.vtx!!,
                            )

                            GLES20.glVertexAttribPointer(viewWidth, 2, GLES20.GL_FLOAT, false, 0, 0)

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
}
