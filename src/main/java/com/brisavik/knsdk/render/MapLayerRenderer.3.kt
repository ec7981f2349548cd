/*
 * Draws point symbols for each visible layer as textured quads in one pass, and returns how many
 * layers had no cached texture yet. Each layer picks a point style by camera motion and looks up
 * its texture under a key built from the image name and an atlas cache key. On a hit, in-view
 * symbols are projected to screen, resized and gathered into the shared ground-layer buffers, then
 * drawn with one indexed call. On a miss, a bitmap is rendered and stored under the same key, so
 * the layer is found and drawn on a later pass.
 */
package com.brisavik.knsdk.render

import android.opengl.GLES20
import android.opengl.Matrix
import com.brisavik.knsdk.KNPOISize
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.atlas.BitmapAtlas
import com.brisavik.knsdk.cache.Texture
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.maprender.BaseRenderer
import com.brisavik.knsdk.overlays.GroundSymbol
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.style.PointStyle

// Draws the ground symbols of the visible layers, using cached textures where they exist,
// and reports how many symbols had no cached texture yet.
class MapLayerRenderer : BaseRenderer() {

    var borderWidthUniform: Int = 0
    var arrowEnabledUniformLocation: Int = 0
    var anchorPoint2: FloatPoint? = null

    override fun getRouteCount(): Int {

        // Returns 0 with no GL state touched when there are no resources or the view matrix holds
        // at most one element.
        if (getResources2() == null || getViewMatrix().size <= 1) return 0

        // This uniform stays at 1 for the whole pass and is set back to 0 just before returning.
        GLES20.glUniform1i(arrowEnabledUniformLocation, 1)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, getGroundLayer().getVertexBuffer()[0])
        GLES20.glVertexAttribPointer(getTileOffsetX(), 2, GLES20.GL_FLOAT, false, 0, 0)
        GLES20.glEnableVertexAttribArray(getTileOffsetX())

        // The view matrix is rebuilt from identity on every call, so only the current level's
        // bounds centre is applied as the translation.
        Matrix.setIdentityM(getViewMatrix(), 0)
        Matrix.translateM(
            getViewMatrix(), 0,
            MapSession.getLevelData()!!.getBounds().centerX(),
            MapSession.getLevelData()!!.getBounds().centerY(),
            0.0f
        )

        GLES20.glUniformMatrix4fv(getDisplayMode(), 1, false, getViewMatrix(), 0)

        var anchor = FloatPoint(0.0f, 0.0f)

        val scale = getBaseScale()
        // Scale ratios above 0.9 are snapped to 1.0, so 0.95 gives 1.0 while 0.5 stays 0.5.
        val ratio = if (getScaleRatio() > 0.9) 1.0f else getScaleRatio()

        var loaded = 0

        val arrowLayer = getGroundLayer().getIndexMap()


        if (arrowLayer != null) {

            // The index map is cleared here and again after each layer, so every draw call uses
            // only that layer's geometry.
            arrowLayer.clear()

            for (layer in getSegmentList()) {
                // The secondary style is used while the camera moves and the primary style
                // otherwise; layers whose style is missing, not a PointStyle or has an empty image
                // name are skipped.
                val pointStyle = if (isCameraMoving()) {
                    (layer.getStyle()?.getSecondaryAttr() as? PointStyle)
                } else {
                    (layer.getStyle()?.getPrimaryAttr() as? PointStyle)
                }

                if (pointStyle == null || pointStyle.getImageName().isEmpty()) continue

                val regionMap = BitmapAtlas.regionMap
                val code = pointStyle.getImageName()

                val cacheKey = BitmapAtlas.cacheKey(code, KNPOISize.MEDIUM)

                // The same key is used for contains and putTexture in the miss branch, so a
                // texture built there is found on the next pass.
                val texture = getStringLayer()?.getTexture("${pointStyle.getImageName()}_$cacheKey")

                if (texture != null) {

                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureIds()[0])
                    GLES20.glUniform1f(getTileOffsetY(), 250.0f)

                    val objects = layer.getObjects()
                    if (objects != null) {

                        // At most 250 symbols are drawn per layer
                        for ((i, item) in objects.withIndex()) {
                            if (i > 249) break
                            val symbol = item as GroundSymbol
                            // A symbol is used only if it has more than one vertex value and its
                            // location lies inside the view bounds.
                            if (symbol.getVertices().size > 1 &&
                                GeoUtils.isWithin(getViewBounds(), symbol.getLocation())
                            ) {
                                // worldToScreenPoint writes into anchor only when the stamp is -1
                                // or differs from getTileCount(); the stamp is then updated, so
                                // the projection is skipped while the count stays the same.
                                if (symbol.getTileStamp() == -1 || symbol.getTileStamp() != getTileCount()) {
                                    worldToScreenPoint(
                                        symbol.getLocation().x.toFloat(),
                                        symbol.getLocation().y.toFloat(),
                                        anchor
                                    )
                                    symbol.setTileStamp(getTileCount())
                                }
                                // The anchor is truncated to integers before the clip test, so
                                // 10.9 and 10.1 both test as 10.
                                if (getClipRect().contains(anchor.x.toInt(), anchor.y.toInt())) {
                                    // Size is the style size times the base scale, converted to
                                    // pixels, then times the clamped ratio; a width of 20 at scale
                                    // 2 becomes toPixels(40) * ratio.
                                    symbol.resize(
                                        getCamera().toPixels(pointStyle.getWidth() * scale) * ratio,
                                        getCamera().toPixels(pointStyle.getHeight() * scale) * ratio
                                    )
                                    arrowLayer.addVertices(4, symbol.getVertices())
                                    // One index per vertex pair
                                    val indices = ShortArray(symbol.getVertices().size / 2) { it.toShort() }
                                    arrowLayer.addIndices(indices)
                                    arrowLayer.addVertexCount(symbol.getVertices().size)
                                }
                                // A new point is made after each in-view symbol, so a later
                                // projection never writes into a point already handed out.
                                anchor = FloatPoint(0.0f, 0.0f)
                            }
                        }
                    }

                    // The two suffixes keep one layer's vertex and index buffer keys apart.
                    val vertexKey = "${layer.getId()}_30".intern()
                    val indexKey = "${layer.getId()}_35".intern()

                    try {
                        // Only the filled prefix up to getVertexDataSize() is uploaded, not the
                        // whole backing array.
                        val array = getGroundLayer().getVertexData()
                            .copyOfRange(0, getGroundLayer().getVertexDataSize())

                        if (array.isNotEmpty()) {
                            updateAttribute(
                                getTertiaryLayer(),
                                "${array.contentHashCode()}_$vertexKey",
                                getGroundLayer().getVertexBuffer(),
                                array
                            )
                            GLES20.glVertexAttribPointer(getViewWidth(), 2, GLES20.GL_FLOAT, false, 0, 0)

                            val indices = arrowLayer.getIndices()
                            // At least three indices, one triangle, are needed before anything is
                            // drawn.
                            if (indices.size >= 3) {
                                updateAttribute(
                                    getTertiaryLayer(),
                                    "${indices.contentHashCode()}_$indexKey",
                                    getGroundLayer().getVertexBuffer(),
                                    indices
                                )
                                // The draw is skipped if any GL error is pending after the
                                // uploads.
                                if (GLES20.glGetError() == GLES20.GL_NO_ERROR) {
                                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.size, GLES20.GL_UNSIGNED_SHORT, 0)
                                }
                                getGroundLayer().getMainThread()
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
                    layer.getStyle()?.let { arrow ->

                        names = listOf(
                            (arrow.getPrimaryAttr() as PointStyle).getImageName() ?: "",
                            (arrow.getSecondaryAttr() as PointStyle).getImageName() ?: ""
                        )

                        list = listOf(
                            BitmapAtlas.cacheKey(names[0], KNPOISize.MEDIUM),
                            BitmapAtlas.cacheKey(names[1], KNPOISize.MEDIUM)
                        )
                    }

                    // A bitmap is built only if the texture store exists and still lacks this key.
                    if (getStringLayer() != null &&
                        !getStringLayer()!!.contains("${pointStyle.getImageName()}_$cacheKey")) {

                        val bmp = getResources2()?.let {
                            MapController.drawLabel(
                                it,
                                getTileSize(),
                                getCamera().getPixelRatio(),
                                isCameraMoving(),
                                getDisplayType(),
                                names,
                                list,
                                4
                            )
                        }

                        if (bmp != null) {
                            // The style takes its width and height from the first bitmap only;
                            // after that the size flag stops further changes.
                            if (!pointStyle.isSizeSet()) {
                                pointStyle.markSizeSet()
                                pointStyle.setWidth(bmp.width)
                                pointStyle.setHeight(bmp.height)
                            }
                            val gl2Texture = Texture(bmp)

                            getStringLayer()?.putTexture("${pointStyle.getImageName()}_$cacheKey", gl2Texture)

                        }
                    }
                }
            }
        }

        GLES20.glDisableVertexAttribArray(getTileOffsetX())
        GLES20.glUniform1i(arrowEnabledUniformLocation, 0)

        // A result of 0 means every layer with a usable style had a cached texture.
        return loaded
    }


}
