/*
 * Draws map geometry layers and point-symbol icons with OpenGL ES 2.0, using the MapRenderer base
 * class. addRoutes passes a list of GroundItem to drawRouteTrafficLayers. That method translates a
 * matrix to the centre of the level bounds. Then, for each item, it picks the moving or default
 * style and draws line, parking-area or polygon parts from uploaded vertex and index buffers.
 * setRouteList draws icons for point items from a cached texture, or renders a bitmap and stores
 * it when no texture is cached. setHashData clears the colour and depth buffers, so it has to run
 * before a frame's draws or it erases them.
 */
package com.brisavik.knsdk.render

import android.opengl.GLES20
import android.opengl.Matrix
import com.brisavik.knsdk.KNPOISize
import com.brisavik.knsdk.actor.ColorParser
import com.brisavik.knsdk.cache.Texture
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.label.FetchFlaggedListRequest
import com.brisavik.knsdk.GroundItem
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
import com.brisavik.knsdk.map.knmapstyler.style.styleattr.KNDimensionType
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.mapobject.GroundSymbol
import com.brisavik.knsdk.mapobject.ParkingAreaObject
import com.brisavik.knsdk.poi.FontType
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.styleattr.LineStyle
import com.brisavik.knsdk.styleattr.ParkingStyle
import com.brisavik.knsdk.styleattr.PointStyle
import com.brisavik.knsdk.styleattr.PolygonStyle
import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min

class MapLayerRenderer : MapRenderer() {

    /**
     * setRouteList writes 1 to this uniform location before it draws icons, so the location must
     * belong to the active program.
     */
    @JvmField
    var arrowEnabledUniformLocation = 0
    @JvmField
    var borderWidthUniform = 0

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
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
            MapSession.levelInfo!!.bounds.centerX(), MapSession.levelInfo!!.bounds.centerY(), 0.0f
        )
        // This upload happens once, before the loop, so every part below is drawn with this
        // translation.
        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, this.projectionMatrix, 0)

        val _handle = frameClock.vertexBuilder
        // begin is called only when the frame clock has a builder.
        _handle?.begin()

        items.forEach {
            // Neither value is changed inside this loop, so once this holds every remaining item
            // is skipped.
            if (layerLevel > maxLayerLevel) {
                return@forEach
            }

            val _boundsInfo = it.styleSet ?: return@forEach

            when (it.layerType) {
                GeometryLayerType.LINE -> {
                    // A moving camera picks movingStyle and otherwise defaultStyle. If that style
                    // is not a LineStyle, the whole item is skipped.
                    val style = (if (cameraMoving) _boundsInfo.movingStyle else _boundsInfo.defaultStyle) as? LineStyle ?: return@forEach
                    it.geometryParts?.forEach { part ->
                        uploadBytes(labelTexture, part.vertexKey, 0, frameClock.lineBufferIds, GLES20.GL_ARRAY_BUFFER, part.vertices!!, 99L)
                        GLES20.glVertexAttribPointer(columnCount, 2, GLES20.GL_FLOAT, false, 0, 0)

                        // METER widths are divided by meterScale and converted from world units to
                        // pixels, while other widths are dp. Either way the result is at least
                        // minLineWidth: a 0.4 pixel width with a minLineWidth of 1 draws at 1.
                        val lineWidth = if (style.dimensionType == KNDimensionType.METER) {
                            max(FetchFlaggedListRequest.worldToPixels(style.width / meterScale), minLineWidth)
                        } else {
                            max(FetchFlaggedListRequest.dpToPixels(style.width), minLineWidth)
                        }

                        // The outline is drawn first, wider than the line itself
                        if (style.hasOutline) {
                            // The outline's extra width, in the same unit as the line, is added to
                            // the line width, so the outline stays visible around the narrower
                            // line drawn over it.
                            GLES20.glLineWidth(max(lineWidth + (if (style.dimensionType == KNDimensionType.METER) {
                                FetchFlaggedListRequest.worldToPixels(style.outlineWidth / meterScale)
                            } else {
                                FetchFlaggedListRequest.dpToPixels(style.outlineWidth)
                            }), minLineWidth))

                            GLES20.glVertexAttrib4fv(layerCount, style.outlineColor, 0)
                            uploadBytes(labelTexture, part.lineKey, 2, frameClock.lineBufferIds, GLES20.GL_ELEMENT_ARRAY_BUFFER, part.lineIndices!!, -1L)
                            // The count is half the index array's length: a length of 12 gives 6
                            // indices, which GL_LINES draws as 3 segments.
                            GLES20.glDrawElements(GLES20.GL_LINES, part.lineIndices!!.size shr 1, GLES20.GL_UNSIGNED_SHORT, 0)

                            frameClock.resetDrawState()
                        }

                        GLES20.glLineWidth(lineWidth)
                        GLES20.glVertexAttrib4fv(layerCount, style.color, 0)
                        // The indices are uploaded again under the same key, so this draw works
                        // whether or not the outline branch ran.
                        uploadBytes(labelTexture, part.lineKey, 2, frameClock.lineBufferIds, GLES20.GL_ELEMENT_ARRAY_BUFFER, part.lineIndices!!, -1L)
                        GLES20.glDrawElements(GLES20.GL_LINES, part.lineIndices!!.size shr 1, GLES20.GL_UNSIGNED_SHORT, 0)

                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
                    }
                }
                GeometryLayerType.PARKING_AREA -> {
                    val style = (if (cameraMoving) _boundsInfo.movingStyle else _boundsInfo.defaultStyle) as? ParkingStyle ?: return@forEach

                    it.objects?.forEach parts@ {
                        // Objects that are not a ParkingAreaObject are skipped.
                        val geomTile = it as? ParkingAreaObject ?: return@parts
                        // The lookup by areaType can return null, and the fill and outline steps
                        // below allow for that.
                        val _polygonStyle = style.areaStyles[geomTile.areaType]

                        geomTile.parts?.forEach geom@ { part ->
                            val _verticesBytes = part.vertices
                            // Missing or empty vertex data skips only this part.
                            if (_verticesBytes == null || _verticesBytes.isEmpty()) {
                                return@geom
                            }

                            uploadBytes(carLayer, part.vertexKey, 0, frameClock.polygonBufferIds, GLES20.GL_ARRAY_BUFFER, _verticesBytes, 99L)
                            GLES20.glVertexAttribPointer(columnCount, 2, GLES20.GL_FLOAT, false, 0, 0)
                            // When the area type has no style, the fill colour is all zeros.
                            GLES20.glVertexAttrib4fv(layerCount, _polygonStyle?.fillColor ?: floatArrayOf(0f, 0f, 0f, 0f), 0)
                            val _triangles = part.triangleIndices
                            // At least 3 indices are needed to make one triangle. Since the count
                            // is half the array length, a 6-element array draws one triangle.
                            if (_triangles != null && _triangles.size shr 1 >= 3) {
                                uploadBytes(carLayer, part.triangleKey, 1, frameClock.polygonBufferIds, GLES20.GL_ELEMENT_ARRAY_BUFFER, _triangles, 99L)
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
                                val _lines = part.lineIndices
                                // At least 2 indices are needed to make one segment.
                                if (_lines != null && _lines.size shr 1 >= 2) {
                                    uploadBytes(carLayer, part.lineKey, 2, frameClock.polygonBufferIds, GLES20.GL_ELEMENT_ARRAY_BUFFER, _lines, 99L)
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
                    val style = (if (cameraMoving) _boundsInfo.movingStyle else _boundsInfo.defaultStyle) as? PolygonStyle ?: return@forEach

                    // An item with no parts draws nothing.
                    if (it.geometryParts == null) return@forEach
                    it.geometryParts!!.forEach { part ->
                        val _verticesBytes = part.vertices
                        if (_verticesBytes == null || _verticesBytes.isEmpty()) {
                            // Here the label points to the per-part loop, so only this part is
                            // skipped.
                            return@forEach
                        }

                        uploadBytes(carLayer, part.vertexKey, 0, frameClock.polygonBufferIds, GLES20.GL_ARRAY_BUFFER, _verticesBytes, 99L)
                        GLES20.glVertexAttribPointer(columnCount, 2, GLES20.GL_FLOAT, false, 0, 0)
                        GLES20.glVertexAttrib4fv(layerCount, style.fillColor, 0)
                        val _triangles = part.triangleIndices
                        if (_triangles != null && _triangles.size shr 1 >= 3) {
                            uploadBytes(carLayer, part.triangleKey, 1, frameClock.polygonBufferIds, GLES20.GL_ELEMENT_ARRAY_BUFFER, _triangles, 99L)
                            GLES20.glDrawElements(GLES20.GL_TRIANGLES, _triangles.size shr 1, GLES20.GL_UNSIGNED_SHORT, 0)
                            frameClock.resetDrawState()
                        }

                        if (style.hasOutline) {
                            // This uses the same clamping as the parking outline: world units,
                            // then a value between minLineWidth and maxLineWidth.
                            val _lineWidth = max(min(FetchFlaggedListRequest.worldToPixels(style.outlineWidth / meterScale), maxLineWidth), minLineWidth)
                            GLES20.glLineWidth(_lineWidth)
                            GLES20.glVertexAttrib4fv(layerCount, style.outlineColor, 0)
                            val _lines = part.lineIndices
                            if (_lines != null && _lines.size shr 1 >= 2) {
                                uploadBytes(carLayer, part.lineKey, 2, frameClock.polygonBufferIds, GLES20.GL_ELEMENT_ARRAY_BUFFER, _lines, 99L)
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
     * Empty lists and a null cameraState2 are skipped. The cast is unchecked, so an element that
     * is not a GroundItem fails only when drawRouteTrafficLayers reads it.
     */
    override fun addRoutes(list: ArrayList<*>) {
        if (list.isEmpty() || cameraState2 == null) {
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
        if (list.isEmpty() || resources2 == null || viewMatrix.size <= 1) return

        if (MapSession.currentLevel() == null) return

        if (MapSession.currentLevel() != null && !MapSession.currentLevel()!!.isReady()) {
            return
        }

        GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
        // The first quad buffer feeds the attribute at tileOffsetX with two floats per vertex.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, groundLayer.quadBufferIds()[0])
        GLES20.glVertexAttribPointer(tileOffsetX, 2, GLES20.GL_FLOAT, false, 0, 0)
        GLES20.glEnableVertexAttribArray(tileOffsetX)

        // This is the same identity-then-translate step as the layer drawing, but on viewMatrix,
        // centred on the current level's bounds and uploaded to displayMode.
        Matrix.setIdentityM(viewMatrix, 0)
        Matrix.translateM(
            viewMatrix, 0,
            MapSession.currentLevel()!!.boundsRect().centerX(), MapSession.currentLevel()!!.boundsRect().centerY(), 0.0f
        )
        GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)

        val sizeFactor = poiScale()
        val ratio = sizeRatio()
        // Ratios above 0.9 draw at full size. For example, 0.95 gives 1.0, 0.5 halves the icons,
        // and exactly 0.9 stays 0.9.
        val scale = if (ratio > 0.9) 1.0f else ratio

        // Without a symbol builder nothing is drawn. The builder is cleared so that data from an
        // earlier call is not drawn.
        val _builder = groundLayer.symbolBuilder() ?: return
        _builder.clear()

        list.forEach { _item ->
            val item = _item as GroundItem

            // Items are skipped when their chosen style is not a PointStyle or when its icon name
            // is empty.
            val style = (if (isCameraMoving) item.styles()?.movingStyleAttr() else item.styles()?.defaultStyleAttr()) as? PointStyle ?: return@forEach
            if (style.iconName().isEmpty()) return@forEach

            val regionMap = FontType.regionMap
            val sizedText = FontType.cacheKey(style.iconName(), KNPOISize.MEDIUM)

            // Key of the cached icon texture for this style
            val _cacheId = ("${item.styles()?.styleId()}_" + displayInfo().isHighDensity().toString() + "_" + displayType + "_" + style.iconName() + "_" + sizedText).intern()
            // The key contains the styleId, density, displayType and icon name. A change to any of
            // them misses the cache and goes to the bitmap path below.
            val _cacheTexture = stringLayer?.getTexture(_cacheId)

            if (_cacheTexture != null) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _cacheTexture.getTextureIds()[0])
                GLES20.glUniform1f(tileOffsetY, 250.0f)

                // Only the first 250 symbols are drawn
                item.mapObjects()?.forEachIndexed { index, mapObject ->
                    if (index <= 249) {
                        // The cast throws if a map object is not a GroundSymbol.
                        val _e = mapObject as GroundSymbol
                        if (_e.vertices().size > 1) {
                            // The size is the style's icon width and height times poiScale,
                            // converted to pixels and then multiplied by the clamped ratio.
                            _e.resize(
                                displayInfo().toPixels(style.iconWidth() * sizeFactor) * scale,
                                displayInfo().toPixels(style.iconHeight() * sizeFactor) * scale
                            )

                            _builder.addVertices(5, _e.vertices())
                            // Each vertex has two values, so 8 values give 4 vertices and the
                            // indices 0, 1, 2, 3.
                            val _size = _e.vertices().size / 2
                            val indices = ShortArray(_size)
                            for (i2 in 0 until _size) {
                                indices[i2] = i2.toShort()
                            }

                            _builder.addIndices(indices)
                            _builder.advance(_e.vertices().size)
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
                val wpTag = "${cacheScope()}_${cacheVariant()}_${groundLayer.vertexCount()}_${item.key()}_${scale}_70".intern()
                val wpDistanceTag = "${cacheScope()}_${cacheVariant()}_${groundLayer.vertexCount()}_${item.key()}_${scale}_75".intern()

                // Only the first vertexCount entries of vertexData are uploaded.
                val verts = groundLayer.vertexData().copyOfRange(0, groundLayer.vertexCount())
                if (verts.isNotEmpty()) {
                    MapRenderer.updateAttribute(this, trafficLayer, wpTag, groundLayer.symbolBufferIds(), verts)
                    GLES20.glVertexAttribPointer(viewWidth, 2, GLES20.GL_FLOAT, false, 0, 0)

                    val indices = _builder.indices()

                    // Nothing is drawn unless there are at least three indices, enough for one
                    // triangle.
                    if (indices.size >= 3) {
                        MapRenderer.updateAttribute(this, trafficLayer, wpDistanceTag, groundLayer.symbolBufferIds(), indices)
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.size, GLES20.GL_UNSIGNED_SHORT, 0)
                    }
                }

                // The builder and the ground layer draw state are reset after each item, so the
                // next item starts empty.
                _builder.clear()
                _builder.reset()
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
                groundLayer.resetDrawState()
                // Ends this item and skips the bitmap path below.
                return@forEach
            }

            // No cached texture yet: render the icon bitmap and cache it for a later frame
            val longTexts = item.styles()?.let {
                // Both the default and the moving style have to be a PointStyle, because these
                // casts throw otherwise.
                listOf(
                    (it.defaultStyleAttr() as PointStyle).iconName(),
                    (it.movingStyleAttr() as PointStyle).iconName()
                )
            } ?: emptyList()

            // Each icon name is paired with its MEDIUM size key, in the same order.
            val longSizes = longTexts.map { FontType.cacheKey(it, KNPOISize.MEDIUM) }

            // A bitmap is rendered only while this key has no texture. With a null stringLayer, no
            // bitmap is made.
            if (stringLayer != null && !stringLayer!!.contains(_cacheId)) {
                val bitmap = resources2?.renderIconBitmap(
                    tileSize, displayInfo().isHighDensity(), isCameraMoving,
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
                    stringLayer?.putTexture(_cacheId, Texture(it))
                }
            }
        }
    }
}
