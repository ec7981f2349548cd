/*
 * Renders two OpenGL ES 2.0 overlay passes for the map and creates the buffer objects they draw
 * from. The label pass runs in the zoomRange getter. It takes placed labels from labelPlacer under
 * a lock, projects and culls each one, and looks up its icon texture in labelCache and its text
 * texture in mapState. Missing textures are queued, and labels whose textures are found are drawn.
 * The traffic pass in applyZoomRange sets density-based line uniforms, then uploads and draws
 * every CachedMesh2 in cameraList as an interleaved triangle strip. Both passes set modeUniform to
 * their own value and put it back to 0 when they finish.
 */
package com.brisavik.knsdk.render

import android.opengl.GLES20
import android.opengl.Matrix
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.atlas.BitmapAtlas
import com.brisavik.knsdk.cache.Texture
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.mesh.CachedMesh2
import com.brisavik.knsdk.label.ResourceCache
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.styleattr.TextStyle2

class MapLayerRenderer : MapRenderer {
    var attribLocationColor = 0
    var texCoordAttrib = 0
    var trafficGapHandle = 0
    var dashOffsetUniform = 0
    /**
     * Shader mode selector: the label pass sets it to 1, the traffic pass to 2, and both reset it
     * to 0 on exit.
     */
    var modeUniform = 0
    var borderWidthUniform = 0
    var arrowEnabledUniformLocation = 0
    val vertexBuffers = ArrayList<FloatArray>(4)

    // Draws the placed labels; returns the count of off-screen labels and of labels needing no further texture work.
    override val zoomRange: Pair<Int, Int>
        get() {
            // Without camera state or a usable projectionMatrix nothing is drawn, and (0, 0) is
            // returned without asking for another frame.
            if (cameraState2 == null || projectionMatrix.size <= 1) {
                return Pair(0, 0)
            }
            if (!isRotateEnabled) {
                GLES20.glDisableVertexAttribArray(markerCount)
                GLES20.glUniform1i(arrowEnabledUniformLocation, 0)
                GLES20.glUniform1i(modeUniform, 0)
            }
            // The centre of mainLevel's bounds is added to every label position to get world
            // coordinates, and the !! throws if mainLevel is null.
            val centerX = MapSession.mainLevel!!.bounds.centerX()
            val centerY = MapSession.mainLevel!!.bounds.centerY()
            // visible counts labels that reach the style lookup, hidden counts labels outside the
            // visVert limits, and settled counts labels needing no new texture work; visible above
            // settled triggers a redraw.
            var visible = 0
            var hidden = 0
            var settled = 0
            GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
            GLES20.glUniform1i(modeUniform, 1)
            // The buffer at bufferHandles.k[0] feeds attribute markerCount as two floats per
            // vertex for the whole pass.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandles.k[0])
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
                labelPlacer.placeLabels(this, matrixHash, cachedState1) { label, alpha ->
                    var alpha2 = alpha
                    // High-contrast mode replaces the placer's alpha with 255 before it reaches
                    // the buildingScale uniform.
                    if (displayState.isHighContrast) {
                        alpha2 = 255.0f
                    }
                    if (viewMatrix.size <= 1) {
                        return@placeLabels
                    }
                    visible++
                    val bb = (if (isCameraMoving) label.boundsInfo?.secondaryAttr else label.boundsInfo?.primaryAttr) as? TextStyle2
                        ?: return@placeLabels
                    var newLabel = false
                    val isMoving = isCameraReady
                    val nb = routeList
                    // out is true unless a route exists, the camera is ready and rendererState
                    // reports the label's world point as contained in the route; such covered
                    // labels are never drawn.
                    val out = nb == null || !isMoving || !rendererState.contains(
                        listOf(FloatPoint(label.position.x + centerX, label.position.y + centerY)),
                        nb
                    )
                    // Screen position is recomputed only when levelIndex is -1 or differs from
                    // tileCount, and tileCount is then stored in label.level.
                    if (label.levelIndex == -1 || label.levelIndex != tileCount) {
                        worldToScreen(
                            (label.position.x + centerX),
                            (label.position.y + centerY),
                            label.screenPos
                        )
                        label.level = tileCount
                    }
                    // cameraTilt and viewHeight2 act as the upper x and y limits; a label beyond
                    // either is counted as hidden and as settled.
                    val visVert = label.screenPos.x < cameraTilt && label.screenPos.y < viewHeight2
                    val visSide =
                        if (label.screenPos.y > halfHeight || label.screenPos.y < halfHeight && !flipped) true else false
                    // Example: at zoomLevel exactly 3.0 a type 2 label passes and a type 3 label
                    // does not; all other types always pass.
                    val visType = when (label.type) {
                        2 -> cameraCurrent.zoomLevel <= 3.0f
                        3 -> cameraCurrent.zoomLevel > 3.0f
                        else -> true
                    }
                    // Labels not of type 1 with more than 20 index entries skip every
                    // screen-position test; the others need x > 0, visSide and visVert.
                    val visible2 =
                        if (label.type != 1 && (label.shortData?.size ?: 0) > 20) true else label.screenPos.x > 0.0f && visSide && visVert
                    // A label inside the limits but rejected by type, route or side is neither
                    // drawn nor counted as hidden.
                    if (visible2 && out && visType) {
                        if (label.screenPos.y < halfHeight) {
                            flipped = !flipped
                        }
                        // mapOffset is the font size scaled by scaleFactor; it goes into the text
                        // cache key and into cache filling.
                        val mapOffset = ResourceCache.scaledSize(bb.fontSize, scaleFactor)
                        dispatchEvent(label)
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
                            val pattr = labelCache?.get("${bb.iconName}_$unicode")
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
                                if (labelCache != null) {
                                    // The key is checked again before rendering, so an entry
                                    // already present is never rendered twice.
                                    if (!labelCache!!.contains("${bb.iconName}_$unicode")) {
                                        val a2 = getResources2()
                                        if (a2 != null) {
                                            val bitmap = MapController.renderText(
                                                a2,
                                                tileSize,
                                                displayState.styleMode,
                                                isCameraMoving,
                                                display_type,
                                                strings,
                                                fontRegions,
                                                5
                                            )
                                            // A null bitmap leaves the key absent, so the render
                                            // is tried again on the next frame that reaches this
                                            // label.
                                            if (bitmap != null && labelCache != null) {
                                                labelCache!!.put(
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
                        val cacheKey = label.buildLabel(mapOffset, isCameraMoving)
                        var mapTexture: Int? = null
                        // Only labels with a shape get a text texture; on a miss fillCache
                        // populates mapState under cacheKey and the label counts as new.
                        val mapAttr = if (label.hasShape()) {
                            val mapAtlasItem = mapState?.get(cacheKey)
                            if (mapAtlasItem == null) {
                                newLabel = true
                                if (mapState != null) {
                                    ResourceCache.fillCache(
                                        mapState!!,
                                        label,
                                        bb,
                                        cacheKey,
                                        displayState,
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
                            if (label.floatData != null && (positionTexture
                                    ?: mapTexture) != null
                            ) {
                                // Keys combine content hashes with cacheKey and 40, for example
                                // "123_abc_40". Labels with equal data share one interned buffer
                                // entry in labelBufferCache.
                                val positionKey = label.floatData?.contentHashCode().toString() +
                                        "_" + cacheKey + '_' + 40
                                val indexKey =
                                    label.shortData?.contentHashCode().toString() + '_' + cacheKey + '_' + 40
                                updateAttribute(
                                    labelBufferCache,
                                    positionKey.intern(),
                                    groundLayer.indexBuffer,
                                    label.floatData!!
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
                                    labelBufferCache,
                                    indexKey.intern(),
                                    groundLayer.indexBuffer,
                                    label.shortData!!,
                                    1L
                                )
                                GLES20.glDrawElements(
                                    GLES20.GL_TRIANGLES,
                                    label.shortData!!.size,
                                    GLES20.GL_UNSIGNED_SHORT,
                                    0
                                )
                                groundLayer.afterDraw()
                            } else {
                                // rawValues holds two four-vertex quads: vertices 0 to 3 carry the
                                // icon fan and 4 to 7 the text fan. Each quad is drawn only if its
                                // texture is cached.
                                val raw = label.rawValues
                                val rawKey = "${cacheKey}_${40}"
                                updateAttribute(
                                    labelBufferCache,
                                    rawKey.intern(),
                                    groundLayer.indexBuffer,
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
                                    groundLayer.afterDraw()
                                }
                                if (mapAttr != null) {
                                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mapAttr.textureIds[0])
                                    GLES20.glUniform1f(buildingScale, alpha2)
                                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 4, 4)
                                    groundLayer.afterDraw()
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

    var anchorPoint2: FloatPoint? = null

    // Draws the traffic meshes
    override fun applyZoomRange() {
        if (this.cameraState2 == null || this.projectionMatrix.size <= 1) {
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
            val centerX = MapSession.subLevel!!.bounds.centerX().toFloat()
            val centerY = MapSession.subLevel!!.bounds.centerY().toFloat()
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
                        updateByteData(trafficBufferCache, trafficMesh.meshKey, 0, this.bufferHandles.trafficHandles, GLES20.GL_ARRAY_BUFFER, data, -1L)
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
        GLES20.glGenBuffers(this.bufferHandles.vertexHandles.size, this.bufferHandles.vertexHandles, 0)

        for (index in 0 until 2560) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferHandles.vertexHandles[index])
        }

        // Unbinding keeps later uploads from landing in the last buffer created here.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        // The index handles are also bound to GL_ARRAY_BUFFER for creation; the loop needs at
        // least 8 of them.
        GLES20.glGenBuffers(this.bufferHandles.indexHandles.size, this.bufferHandles.indexHandles, 0)

        for (index in 0 until 8) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferHandles.indexHandles[index])
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        // The label handles are created the same way; the loop needs at least 3 of them.
        GLES20.glGenBuffers(this.bufferHandles.labelHandles.size, this.bufferHandles.labelHandles, 0)

        for (index in 0 until 3) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferHandles.labelHandles[index])
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }
}
