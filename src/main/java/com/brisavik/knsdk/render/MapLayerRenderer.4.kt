/*
 * Renders parking labels with OpenGL ES 2.0 as part of the base map renderer's camera pass. For
 * each label that the camera lock's draw routine hands back with an alpha, it does three things.
 * It projects the label's world point, offset by the active level's bounds centre, to the screen.
 * It culls the label by screen bounds and by zoom-based display level. It then looks up the icon
 * texture in computeRenderLevels and the text texture in mapState. A texture missing from its
 * cache is built into it now but is not drawn until a later pass, because only textures found at
 * lookup are bound. The mode and arrow uniforms are set to 1 for the pass and reset to 0 on every
 * exit after the early null check.
 */
package com.brisavik.knsdk.render

import android.opengl.GLES20
import android.opengl.Matrix
import com.brisavik.knsdk.KNPOISize
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.atlas.BitmapAtlas
import com.brisavik.knsdk.cache.Texture
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.label.TextTextureBuilder
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.overlays.MapText
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.style.ParkingStyle2

class MapLayerRenderer : MapRenderer() {
	/**
	 * Shader uniform location switched to 1 while labels draw and back to 0 afterwards. Its value
	 * is assigned outside this class.
	 */
	@JvmField
	var modeUniform: Int = 0

	@JvmField
	var uniformLocation: Int = 0

	/**
	 * Uniform location toggled together with modeUniform around the label pass.
	 */
	@JvmField
	var arrowEnabledUniformLocation: Int = 0

	@JvmField
	var anchorPoint: FloatPoint? = null

	// Draws the parking labels: the parking icon texture and the text texture of each visible label.
	override fun updateCamera() {
		if (cameraState2 == null || projectionMatrix.size <= 1) {
			return
		}
		// With rotation off, no labels are drawn, but the attribute array and both flags are still
		// turned off so a previous pass cannot leave them enabled.
		if (!isRotateEnabled) {
			GLES20.glDisableVertexAttribArray(markerCount)
			GLES20.glUniform1i(arrowEnabledUniformLocation, 0)
			GLES20.glUniform1i(modeUniform, 0)
			return
		}
		// Label world points are relative to the level, so adding the bounds centre gives absolute
		// coordinates for projection. This requires an active level.
		val modelCenterX = MapSession.activeLevel!!.bounds.centerX()
		val modelCenterY = MapSession.activeLevel!!.bounds.centerY()
		GLES20.glUniform1i(arrowEnabledUniformLocation, 1)
		GLES20.glUniform1i(modeUniform, 1)
		// The first frame buffer feeds attribute markerCount with two floats per vertex for the
		// whole pass.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, frameClock.buffers[0])
		GLES20.glVertexAttribPointer(markerCount,2, GLES20.GL_FLOAT,false, 0, 0)
		GLES20.glEnableVertexAttribArray(markerCount)
		synchronized(cameraLock) {
			val drawLevel = mapLevel
			// A level change resets sameCount and lastIndex, so draw does not carry bookkeeping
			// over from the previous level.
			if (cameraLock.lastLevel != drawLevel) {
				cameraLock.sameCount = 0
				cameraLock.lastIndex = -1
			}
			cameraLock.currentLevel = drawLevel
			cameraLock.draw(this, matrixHash, labelItems
			) { text: MapText, alpha: Float ->
				var alpha = alpha
				var iconBitmapCache: Texture? = null
				// An opaque styler overrides the faded alpha passed in by draw.
				if (styler().isOpaque()) {
					alpha = 255F
				}
				if (modelMatrix().size <= 1) {
					return@draw
				}
				val target =
					if (useSecondaryStyle()) text.styles()?.secondaryStyle() else text.styles()?.primaryStyle()
				val parkingStyle2: ParkingStyle2? = target as? ParkingStyle2
				if (parkingStyle2 == null) {
					return@draw
				}
				// A label with no style for the configured language is skipped.
				val textStyle2 = parkingStyle2.languageStyles()[KNSDK.configuration?.languageType()] ?: return@draw
				// Screen positions are cached per camera version. A value of -1 marks a label that
				// was never projected.
				if (text.projectedVersion() == -1 || text.projectedVersion() != cameraVersion()) {
					worldToScreenPoint(
						modelCenterX.toFloat() + text.worldPoint().x,
						modelCenterY.toFloat() + text.worldPoint().y,
						text.screenPoint()
					)
					text.setProjectedVersion(cameraVersion())
				}
				val screenWidthCheck =
					text.screenPoint().x < screenWidth()
						&& text.screenPoint().y < screenHeight()
				val level = text.displayLevel()
				// Example: at zoom 3, level 2 labels show but level 3 labels do not. Above zoom 3
				// it is the reverse. Other levels always pass.
				val levelCheck = if (level == 2) {
					camera().zoom() <= 3f
				} else if (level == 3) {
					camera().zoom() > 3f
				} else {
					true
				}
				// Bounds are strict, so a point exactly at x = 0 or y = 0 is culled.
				if (!(text.screenPoint().x > 0f && text.screenPoint().y > 0f && screenWidthCheck && levelCheck)) {
					return@draw
				}
				// The model matrix is only a translation to the label's screen point.
				Matrix.setIdentityM(modelMatrix(), 0)
				Matrix.translateM(modelMatrix(), 0, text.screenPoint().x, text.screenPoint().y, 0f)
				GLES20.glUniformMatrix4fv(
					matrixUniform,
					1,
					false,
					modelMatrix(),
					0
				)
				var parkingArrowsTextureId: Texture? = null
				var arrowsTextureId: Int? = null
				var textTextureId: Int? = null
				// Counts the textures found in the caches during this call.
				var count = 0
				if (textStyle2.label().isNotEmpty()) {
					// The icon cache key is the label, an underscore, then its medium icon size.
					val key: Int = BitmapAtlas.iconSize(textStyle2.label(), KNPOISize.MEDIUM)
					parkingArrowsTextureId = computeRenderLevels?.get("${textStyle2.label()}_$key")
					if (parkingArrowsTextureId != null) {
						arrowsTextureId = parkingArrowsTextureId.textureIds()[0]
						count++
					} else {
						// On a miss, it pairs the primary and secondary style labels (empty string
						// when absent) with their medium sizes as input for createLabelBitmap.
						var list1: List<String> = listOf()
						val arrowList: MutableList<String?>? = mutableListOf()
						var arrows: List<Int> = listOf()
						var value = text.styles()
						if (value != null) {
							val leftName = (value.primaryStyle() as ParkingStyle2)
								.languageStyles()[KNSDK.configuration?.languageType()]
								?.label()
								?: ""
							arrowList?.add(leftName)
							val rightName = (value.secondaryStyle() as ParkingStyle2)
								.languageStyles()[KNSDK.configuration?.languageType()]
								?.label()
								?: ""
							arrowList?.add(rightName)
							list1 = arrowList!!.filterNotNull()
							arrows = listOf(
								BitmapAtlas.iconSize(list1[0], KNPOISize.MEDIUM),
								BitmapAtlas.iconSize(list1[1], KNPOISize.MEDIUM)
							)
						}
						val textureCache =
							computeRenderLevels
						// 캐시 내에서 없으면 다시 bitmap을 만든다.
						if(textureCache != null && !textureCache.contains("${textStyle2.label()}_$key")) {
							val nativeRenderer = bitmapFactory()
							if(nativeRenderer != null) {
								nativeRenderer.createLabelBitmap(
									renderContext(),
									styler().styleMode(),
									useSecondaryStyle(),
									displayType, list1, arrows, 5, false
								)?.let { bitmap ->
										computeRenderLevels?.put("${textStyle2.label()}_$key", Texture(bitmap))
								}
							}
						}
					}
				}
				// The same texture key later names the vertex and index buffers.
				val key: String =
					text.textureKey(1f, useSecondaryStyle())
				if (text.hasLabel()) {
					iconBitmapCache = mapState?.get(key)
					if (iconBitmapCache != null) {
						textTextureId = iconBitmapCache.textureIds()[0]
						count++
					} else {
						// The builder fills mapState on a miss. textTextureId stays null, so this
						// text is not drawn now.
						mapState?.let { cache ->
							TextTextureBuilder.build(
								cache,
								text,
								textStyle2,
								key,
								styler(),
								1F
							)
						}
					}
				}
				// Nothing is drawn unless at least one texture was already cached.
				if (count <= 0) {
					return@draw
				}
				// Labels carrying their own vertex and index arrays are drawn as a single indexed
				// mesh.
				if (text.vertices() != null && (arrowsTextureId ?: textTextureId) != null) {
					// Buffer keys combine the array content hash, the texture key and "_80".
					// Interning makes equal keys share one String instance.
					val keyOffset =
						"${text.vertices()?.contentHashCode().toString() 
						}${"_$key"}${"_80"}".intern()
					val key22 =
						"${text.indices()?.contentHashCode().toString()
						}${"_$key"}${"_80"}".intern()
					updateAttribute(
						renderer,
						keyOffset,
						bufferState().bufferIds(),
						text.vertices()!!
					)
					GLES20.glVertexAttribPointer(
						positionAttribLocation,
						2,
						GLES20.GL_FLOAT,
						false,
						0,
						0
					)
					updateShortData(
						renderer,
						key22,
						bufferState().bufferIds(),
						text.indices()!!,
						1L
					)
					// The mesh path binds a single texture, preferring the icon over the text.
					if (arrowsTextureId == null) {
						arrowsTextureId = textTextureId
					}
					GLES20.glBindTexture(
						GLES20.GL_TEXTURE_2D,
						arrowsTextureId!!
					)
					GLES20.glUniform1f(
						buildingScale,
						alpha
					)
					GLES20.glDrawElements(
						GLES20.GL_TRIANGLES,
						text.indices()!!.size, GLES20.GL_UNSIGNED_SHORT, 0
					)
					bufferState().afterDraw()
					return@draw
				}
				// Without a mesh, a quad array keyed by the texture key holds the icon in vertices
				// 0–3 and the text in vertices 4–7.
				val key2 = "${key}${"_80"}".intern()
				updateAttribute(
					renderer,
					key2,
					bufferState().bufferIds(),
					text.quadVertices()
				)
				GLES20.glVertexAttribPointer(
					positionAttribLocation,
					2,
					GLES20.GL_FLOAT,
					false,
					0,
					0
				)
				if (parkingArrowsTextureId != null) {
					GLES20.glBindTexture(
						GLES20.GL_TEXTURE_2D,
						parkingArrowsTextureId.textureIds()[0]
					)
					GLES20.glUniform1f(buildingScale, alpha)
					// Draws the icon quad from the first four vertices.
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4)
					bufferState().afterDraw()
				}
				if (iconBitmapCache != null) {
					GLES20.glBindTexture(
						GLES20.GL_TEXTURE_2D,
						iconBitmapCache.textureIds()[0]
					)
					GLES20.glUniform1f(buildingScale, alpha)
					// Draws the text quad from vertices 4–7.
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 4, 4)
					bufferState().afterDraw()
				}
			}
		}
		// Restores the attribute and uniform state set at the start of the pass.
		GLES20.glDisableVertexAttribArray(markerCount)
		GLES20.glUniform1i(arrowEnabledUniformLocation, 0)
		GLES20.glUniform1i(modeUniform, 0)
	}

}
