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
package com.brisavik.knsdk.render

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.Matrix
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.cache.Texture
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.gl.BufferCache
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.KNMapManager
import com.brisavik.knsdk.map.knmaprenderer.MoveAnimationPoint
import com.brisavik.knsdk.map.uicustomsupport.idl.KNMapMarkerSeal
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCustomObject
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import java.nio.FloatBuffer

/**
 * Adds the overlay pass to MapRenderer; it owns no GL objects and only reads and writes the
 * renderer's shared buffers, matrices and uniforms.
 */
class MapLayerRenderer : MapRenderer() {

    /**
     * Location of an int uniform: set to 1 when the model matrix is built from a screen-converted
     * point and 0 when it is built from a world position, and set back to 0 after the pass.
     */
    var modeUniform: Int = 0
    /**
     * Location of an int uniform that is set to 1 for the whole overlay pass and back to 0 at its
     * end; it stays 0 unless assigned elsewhere.
     */
    var arrowEnabledUniformLocation: Int = 0

    var anchorPoint: FloatPoint? = null

    /**
     * Draws the visible overlay markers (user location and custom markers) with their bubbles,
     * and caches the icons of markers whose textures are not loaded yet.
     */
    override fun refreshOverlays() {
        // Any exception ends the pass where it happens and is swallowed, so the reset steps after
        // the loop do not run for that call.
        try {
            // Nothing is drawn and no GL state is touched while the resources are unavailable.
            if (getResources2() == null) return
            // Binds the first subTarget buffer as a 2-component float attribute at tileOffsetX,
            // which stays enabled for every marker drawn below and is disabled only after the
            // loop.
            GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.groundLayer.subTarget[0])
            GLES20.glVertexAttribPointer(this.tileOffsetX, 2, GLES20.GL_FLOAT, false, 0, 0)
            GLES20.glEnableVertexAttribArray(this.tileOffsetX)
            val overlays = this.getOverlays()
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
                        val now = this.getMapZoom()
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
                                if (this.getMapState().isLocationFixed() || (overlayObject as KNMapUserLocation).isFixAngle
                                ) { //사용자 위치 마커가 고정된 상태
                                    this.tileRenderer.getCurrentCenter().x = this.getMapState().getPosition().x
                                    this.tileRenderer.getCurrentCenter().y = this.getMapState().getPosition().y
                                    this.tileRenderer.getTargetCenter().x = this.getMapState().getPosition().x
                                    this.tileRenderer.getTargetCenter().y = this.getMapState().getPosition().y
                                    this.tileRenderer.getStartCenter().x = this.getMapState().getPosition().x
                                    this.tileRenderer.getStartCenter().y = this.getMapState().getPosition().y
                                    this.tileRenderer.getEndCenter().x = this.getMapState().getPosition().x
                                    this.tileRenderer.getEndCenter().y = this.getMapState().getPosition().y
                                }
                                // With a fixed angle, the marker's coordinate follows the map
                                // position, so the render origin set below is the map center.
                                if ((overlayObject as KNMapUserLocation).isFixAngle) {
                                    (overlayObject as KNMapUserLocation).coordinate = getMapState().getPosition()
                                }
                                val objectType = (overlayObject as KNMapUserLocation).markerObject
                                if (objectType != null) {
                                    // The render origin is moved to the marker coordinate for this
                                    // draw and reset to (0, 0) after the loop.
                                    tileRenderer.setRenderOrigin(FloatPoint((overlayObject as KNMapUserLocation).coordinate.x, (overlayObject as KNMapUserLocation).coordinate.y))
                                    if (objectType.objectType === KNMapCustomObject.ObjectType.COORDINATE_OVER_TYPE) {
                                        GLES20.glUniform1i(modeUniform, 1)
                                        // The screen position is cached per object and recomputed
                                        // only when updateConvPosPvm differs from tileCount, where
                                        // -1 means it was never computed; a stored 7 with
                                        // tileCount 7 reuses convertedPoint, while tileCount 8
                                        // recomputes it and stores 8.
                                        if (objectType.updateConvPosPvm == -1 || objectType.updateConvPosPvm != this.tileCount) {
                                            /** 스크린 레이어의 월드 좌표를 기반으로 변환된 좌표를 설정 */
                                            MapRenderer.worldToScreenPoint(
                                                this,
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
                                        val markerAngle = if (this.isRotationDisabled()) {
                                            0.0f
                                        } else {
                                            val mapAngle = -this.getMapState().getAngle()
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
                                        MapRenderer.worldToScreenPoint(
                                            this,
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

                                val overlayTextureValue = this.scaleForScreen(getMapZoom())
                                val objectScale = if (!isUserLocation && customObject.objectScale == overlayTextureValue) 0 else 1
                                // Geometry is rescaled when the renderer's zoom level differs from
                                // the map state's or the flag is 1. LAND_OVER_TYPE objects go
                                // through applyScaleToObject and all others through
                                // setScreenToScale with the scale and screen density, and
                                // updateVtxBuffer then runs before vertexBuffer is uploaded.
                                if (getZoomLevel() != this.getMapState().getZoomLevel() || objectScale != 0) {
                                    val isLandMarker = customObject.objectType === KNMapCustomObject.ObjectType.LAND_OVER_TYPE
                                    if (isLandMarker) {
                                        this.applyScaleToObject(isUserLocation, customObject)
                                    } else {
                                        customObject.setScreenToScale(isUserLocation, getScale(), getScreenDensity())
                                    }
                                    customObject.updateVtxBuffer()
                                }
                                GLES20.glBindTexture(3553, texture.textureIds[0])
                                // tileOffsetY is reset to 250 for each marker; only the user
                                // location multiplies it by a map scale other than 1, so a map
                                // scale of 1.5 gives 375.
                                GLES20.glUniform1f(this.getTileOffsetY(), 250.0f)
                                if (isUserLocation) { // 사용자 위치마커
                                    if (this.getMapScale() != 1.0f) {
                                        GLES20.glUniform1f(this.getTileOffsetY(), this.getMapScale() * 250.0f)
                                    }
                                    // The user location writes its vertices straight into one of
                                    // two indoorRangeMap buffers, index 1 when not flat and 0 when
                                    // flat; size * 4 is the byte length of the float array.
                                    GLES20.glBindBuffer(34962, this.groundLayer.indoorRangeMap[if (!(overlayObject as KNMapUserLocation).isFlat) 1 else 0])
                                    GLES20.glBufferData(34962, customObject.vertexBuffer.size * 4, FloatBuffer.wrap(customObject.vertexBuffer), 35044)
                                } else {
                                    if (this.getMapScale() != 1.0f) {
                                        GLES20.glUniform1f(this.getTileOffsetY(), 250.0f)
                                    }
                                    // Regular markers share the BufferCache from getCameraLayerX,
                                    // keyed "id_vertexKey"; id 12 with vertexKey 3 gives "12_3",
                                    // and intern() makes equal keys the same String instance.
                                    val attributeBuffer3: BufferCache = this.getCameraLayerX()
                                    val objectTypeClass = customObject.id
                                    val offsetPos = customObject.vertexKey
                                    val glIndex = "${objectTypeClass}_$offsetPos".intern()
                                    MapRenderer.updateAttribute(this, attributeBuffer3, glIndex, this.groundLayer.subBusy, customObject.vertexBuffer)
                                }

                                // The buffer bound just above supplies 2 floats per vertex at the
                                // location returned by getViewWidth, so the vertex count is half
                                // the float count: 8 floats draw 4 vertices.
                                GLES20.glVertexAttribPointer(this.getViewWidth(), 2, 5126, false, 0, 0)
                                GLES20.glDrawArrays(6, 0, customObject.vertexBuffer.size / 2)
                                this.groundLayer.getMainThread()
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
                                        if (this.getZoomLevel() != this.getMapState().getZoomLevel()) {
                                            bubbleObject.setScreenToScale(isUserLocation, this.getScale(), this.getScreenDensity())
                                            bubbleObject.setVertexBuffer()
                                        }
                                        GLES20.glBindTexture(3553, overlayTexture.textureIds[0])
                                        GLES20.glUniform1f(this.getTileOffsetY(), 250.0f)
                                        val bubbleAttributeBuffer: BufferCache = this.getCameraLayerX()
                                        val bubbleObjectVtxKey = "${bubbleObject.id}_${bubbleObject.vertexKey}".intern()
                                        MapRenderer.updateAttribute(this, bubbleAttributeBuffer, bubbleObjectVtxKey, this.groundLayer.subBusy, bubbleObject.vertexBuffer)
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
                                            val zoomOption: TextureCache<Int>? = this.getZoomOption()
                                            if (zoomOption != null && !zoomOption.contains(convertedCo.imageId)) {
                                                // The user location uses the getZoomOption cache and
                                                // prefers the map manager's marker bitmap for
                                                // imageId, falling back to its own icon.
                                                if (knMapManager.getMarkerBitmap(convertedCo.imageId, true) != null) {
                                                    val markerBitmap = knMapManager.getMarkerBitmap(convertedCo.imageId, true)
                                                    if (markerBitmap != null) {
                                                        val zoomOptionCache: TextureCache<Int>? = this.getZoomOption()
                                                        if (zoomOptionCache != null) {
                                                            zoomOptionCache.putTexture(convertedCo.imageId, Texture(markerBitmap))
                                                        }
                                                    }
                                                } else {
                                                    val filteredImgBuffer = (overlayObject as KNMapUserLocation).icon
                                                    if (filteredImgBuffer != null) {
                                                        val iconCache: TextureCache<Int>? = this.getZoomOption()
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
                                        val bubbleRouteIds: TextureCache<Int>? = this.getRouteIds()
                                        if (bubbleRouteIds != null && !bubbleRouteIds.contains(imgBuffer.imageId)) {
                                            val iconBuffer = imgBuffer.icon
                                            if (iconBuffer != null) {
                                                val bubbleRouteCache: TextureCache<Int>? = this.getRouteIds()
                                                if (bubbleRouteCache != null) {
                                                    bubbleRouteCache.putTexture(imgBuffer.imageId, Texture(iconBuffer))
                                                }
                                            }
                                        }
                                    }

                                    val routeIds: TextureCache<Int>? = this.getRouteIds()
                                    if (routeIds != null && !routeIds.contains(customObject.imageId)) {
                                        val objectIcon = customObject.icon
                                        if (objectIcon != null) {
                                            val routeCache: TextureCache<Int>? = this.getRouteIds()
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
            this.tileRenderer.setRenderOrigin(FloatPoint(0.0f, 0.0f))
            GLES20.glDisableVertexAttribArray(this.tileOffsetX)
            GLES20.glUniform1i(this.arrowEnabledUniformLocation, 0)
            GLES20.glUniform1i(this.modeUniform, 0)
            // The pre-decrement takes one off the count first, and another frame is requested when
            // more markers reached drawing than had textures. For example, 5 overlays with 1
            // skipped and 2 textured leave overlayCount at 4, which becomes 3, and 3 > 2 calls
            // requestRender.
            if (--overlayCount > boundTextureCount) {
                this.requestRender()
            }
        } catch (e: Exception) {
        }
    }
}
