/*
 * Uploads map geometry to GL buffers and draws circle markers at the two ends of a route. The
 * three upload methods look up a cache entry by kind and key, bind the GL buffer it points to, and
 * upload the data if the entry is not yet marked uploaded, adding the upload time to a counter
 * chosen by uploadType. drawRoute picks the two anchor points and the colors for four circles,
 * then sets the view matrix and draws each visible circle as a triangle fan. The circle colors go
 * into vertexBuffers, and the list position of each color matches the index of the circle that
 * reads it.
 */
package com.brisavik.knsdk.render

import android.opengl.GLES20
import android.opengl.Matrix
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.common.util.ColorType
import com.brisavik.knsdk.common.util.DrawLineType
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.uicustomsupport.KNMapPolyCircle
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.ShortBuffer

// Uploads vertex and index buffers and draws the route's start and end circle markers.
class MapLayerRenderer : MapRenderer() {
    /**
     * Center of circles 0 and 1. drawRoute sets it on each call before any circle is placed, using
     * the main center or the first route point.
     */
    lateinit var anchorPoint2: FloatPoint
    /**
     * Center of circles 2 and 3. drawRoute sets it from the last point of the first route, or to
     * (0, 0) when that route has no points.
     */
    lateinit var anchorPoint3: FloatPoint

    /**
     * Holds RGB color arrays in the order they are appended. Circle i reads entry i, so each draw
     * appends border, fill for the start and then border, fill for the end.
     */
    val vertexBuffers = ArrayList<FloatArray>(4)

    /**
     * Must be assigned before drawRoute runs. The when in drawRoute treats index 0 and 1 as start
     * circles and every index of 2 or more as an end circle.
     */
    lateinit var circleObjects: ArrayList<KNMapPolyCircle>

    // Binds the GL buffer registered for [hashData] and uploads the bytes unless it was uploaded
    // before; with a non-negative [uploadType] the upload time is added to the matching counter.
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
            val anchorPoint = tileRenderer.getAnchor(false)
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
                    val dx = cameraCurrent.center.x - anchorPoint2.x
                    val dy = cameraCurrent.center.y - anchorPoint2.y
                    (Math.sqrt(((dx * dx) + (dy * dy)).toDouble())).toFloat() > 15f
                } else false
            } else false

            // When tracking without that condition, the whole draw is skipped unless the route end
            // lies inside the screen bounds.
            if (!isUserVisibleAndRemaining && isTracking) {
                val mbr = screenMbr
                if (!GeoUtils.isInside(anchorPoint3, mbr)) return
            }

            // && binds tighter than ||. At level 0 the circles are always drawn. At a positive
            // level both x and y of the two anchors must differ, so level 3 with equal x values
            // skips drawing.
            if (level == 0 || level > 0 && anchorPoint2.x != anchorPoint3.x && anchorPoint2.y != anchorPoint3.y) {
                // Route colors are used only when the arrow flag is set or a theme exists.
                // Otherwise all four circles get the fallback colors.
                if (tileRenderer.arrowLoadFlag.get() || tileRenderer.getTheme(false) != null) {
                    try {
                        var colorIndex: Byte = 0
                        // Color of the route link that covers the given level.
                        routes.firstOrNull()?.linkList?.let { links ->
                            for (link in links) {
                                // A link covers level when startIndex <= level < endIndex. For
                                // example, a link from 4 to 10 matches level 7 but not level 10.
                                // If no link matches, colorIndex stays 0.
                                if (level < link.endIndex && link.startIndex <= level) {
                                    colorIndex = link.colorCode
                                    break
                                }
                            }
                        }
                        // A theme's color table is preferred over the color picker. The second
                        // argument, true or false, selects the border or the fill color, which
                        // parallels BORDER_COLOR and FILL_COLOR in the picker branch.
                        val color = if (tileRenderer.getTheme(false) != null) {
                            tileRenderer.getTheme(false)!!.glColorInfo.findColorArray(colorIndex, false)
                        } else tileRenderer.colorTheme.picker.getColor(ColorType.resolve(colorIndex, DrawLineType.FILL_COLOR, isInitialized, false), false)
                        val color2 = if (tileRenderer.getTheme(false) != null) {
                            tileRenderer.getTheme(false)!!.glColorInfo.findColorArray(colorIndex, true)
                        } else tileRenderer.colorTheme.picker.getColor(ColorType.resolve(colorIndex, DrawLineType.BORDER_COLOR, isInitialized, false), false)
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
                        val colorIndex: Byte = routes.firstOrNull()?.linkList?.lastOrNull()?.colorCode ?: 0
                        val lastLink = routes.firstOrNull()?.linkList?.lastOrNull()
                        val fillColor = if (tileRenderer.getTheme(false) != null) {
                            tileRenderer.getTheme(false)!!.glColorInfo.findColorArray(colorIndex, false)
                        } else tileRenderer.colorTheme.picker.getColor(ColorType.resolve(colorIndex, DrawLineType.FILL_COLOR, isInitialized, false), false)
                        val borderColor = if (tileRenderer.getTheme(false) != null) {
                            tileRenderer.getTheme(false)!!.glColorInfo.findColorArray(colorIndex, true)
                        } else tileRenderer.colorTheme.picker.getColor(ColorType.resolve(colorIndex, DrawLineType.BORDER_COLOR, isInitialized, false), false)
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
                Matrix.translateM(viewMatrix, 0, MapSession.manager.getCurrentLevel()!!.bounds.centerX(), MapSession.manager.getCurrentLevel()!!.bounds.centerY(), 0f)
                GLES20.glUniformMatrix4fv(displayMode, 1, false, viewMatrix, 0)
                circleObjects.forEachIndexed { i, kncircleObject ->
                    GLES20.glVertexAttrib4fv(vColor, floatArrayOf(vertexBuffers[i][0], vertexBuffers[i][1], vertexBuffers[i][2], 1f), 0)
                    // When both coordinates of subCenter are positive, circle 0 keeps the geometry
                    // it had before. Circles 1 to 3 are always moved and resized.
                    if (!(tileRenderer.subCenter.x > 0f) || !(tileRenderer.subCenter.y > 0f) || i > 0) {
                        when (i) {
                            0 -> {
                                kncircleObject.setRadius(nearRadius)
                                kncircleObject.setPosition(anchorPoint2)
                                kncircleObject.updateInfo()
                            }
                            1 -> {
                                kncircleObject.setRadius(farRadius)
                                kncircleObject.setPosition(anchorPoint2)
                                kncircleObject.updateInfo()
                            }
                            2 -> {
                                kncircleObject.setRadius(nearRadius)
                                kncircleObject.setPosition(anchorPoint3)
                                kncircleObject.updateInfo()
                            }
                            else -> {
                                kncircleObject.setRadius(farRadius)
                                kncircleObject.setPosition(anchorPoint3)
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
                        drawCircle = !(i >= 2 || isTracking || mapPadding == -1) || (i >= 2 && GeoUtils.isInside(anchorPoint3, screenMbr))
                    }
                    if (drawCircle) {
                        // The cache key joins the circle's vertex key, its id and a fixed suffix.
                        // Interning gives equal keys one shared string instance.
                        MapRenderer.updateAttribute(this, cameraLayer, (kncircleObject.getVertexKey() + "_" + kncircleObject.getId() + "_10").intern(), groundLayer.getIndexArray(), kncircleObject.getVertexBuffer())
                        GLES20.glVertexAttribPointer(this.vPosition, 2, GLES20.GL_FLOAT, false, 0, 0)
                        // Each vertex holds two floats, which matches the size of 2 in the
                        // attribute pointer, so 64 floats draw a fan of 32 vertices.
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, kncircleObject.getVertexBuffer().size / 2)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
