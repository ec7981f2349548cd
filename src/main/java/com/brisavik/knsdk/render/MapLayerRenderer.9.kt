/*
 * Draws a navigation route line and its arrow head with one OpenGL ES 2.0 shader program, on top
 * of the base MapRenderer. onSurfaceCreated compiles and links the program, caches its attribute
 * and uniform locations, sets blend, cull and default uniform state, and then calls
 * flushRenderQueue to create every GL buffer object and upload the static vertex and colour data.
 * onSurfaceChanged, updateProjection2 and updateViewMatrices push the Ortho, Projection and Camera
 * matrices into that program whenever the base class recomputes them. setSuspended draws the route
 * each frame: it binds texture coordinates, computes scaled widths and calls drawRouteLayer and
 * then drawArrowHead.
 */
package com.brisavik.knsdk.render

import android.opengl.GLES20
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.label.RouteLayer
import com.brisavik.knsdk.label.ShaderCompiler
import com.brisavik.knsdk.maprender.MapRenderer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.max
import kotlinx.coroutines.runBlocking

class MapLayerRenderer : MapRenderer()
{
    /**
     * Not read or written anywhere in this class.
     */
    var anchorPoint: FloatPoint? = null
    /**
     * This field and the ones below hold shader uniform and attribute locations filled in by
     * onSurfaceCreated; each stays 0 until that method runs, and stays unchanged if linking fails.
     */
    var colorUniform: Int = 0
    var alphaUniformLocation: Int = 0
    var trafficGapHandle: Int = 0
    var dashOffsetUniform: Int = 0
    var useTextureUniform: Int = 0
    var textureHandle: Int = 0
    var cameraHandle: Int = 0
    var projectionHandle: Int = 0
    var orthoHandle: Int = 0
    /**
     * Holds the location of the same "UseTexture" uniform as textureSlotUniform, so writing either
     * one sets the same shader value.
     */
    var arrowEnabledUniformLocation: Int = 0
    var borderWidthUniform: Int = 0
    var modeUniform: Int = 0

    var textureSlotUniform: Int = 0
    /**
     * Location of the "TrafficGapVector" vertex attribute.
     */
    var trafficGapVectorAttrib: Int = 0
    /**
     * Location of the "ScaleColor" attribute; its array stays disabled, so the shader reads the
     * constant 1.0 set with glVertexAttrib1f.
     */
    var widthAttribLocation: Int = 0
    /**
     * Holds the "TrafficWidthVector" attribute location despite its name; setSuspended disables
     * this array after drawing.
     */
    var currentStageId: Int = 0

    /**
     * Generates the GL buffer objects of every buffer group and binds each of them once,
     * either as an array buffer or as an element buffer.
     *
     * The first buffers of the route, colour and line groups also get their static
     * vertex data uploaded here.
     */
    override fun flushRenderQueue()
    {
        // Every buffer group below is an IntArray of names on frameClock that glGenBuffers fills
        // in place; binding each generated name is what makes GL create the object behind it.
        val bufferObject = this.frameClock
        GLES20.glGenBuffers(bufferObject.primaryMeshBuffers.size, bufferObject.primaryMeshBuffers, 0)

        // The first 1028 names become vertex array buffers and the next 1028 become index buffers,
        // so primaryMeshBuffers must hold at least 2056 entries or the second loop throws.
        for (index in 0..<1028)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.primaryMeshBuffers[index]
            )
        }

        // Unbinding after each group keeps a later glBufferData or attribute pointer from landing
        // on the last buffer bound here.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        for (index in 1028..<2056)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                bufferObject.primaryMeshBuffers[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.primaryAttributeBuffers.size, bufferObject.primaryAttributeBuffers, 0)

        for (element in bufferObject.primaryAttributeBuffers)
        {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, element)
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.secondaryMeshBuffers.size, bufferObject.secondaryMeshBuffers, 0)

        // The secondary mesh group uses the same split as the primary one: 1028 vertex buffers
        // followed by 1028 index buffers.
        for (index in 0..<1028)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.secondaryMeshBuffers[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        for (index in 1028..<2056)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferObject.secondaryMeshBuffers[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.secondaryAttributeBuffers.size, bufferObject.secondaryAttributeBuffers, 0)

        for (destination in bufferObject.secondaryAttributeBuffers)
        {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, destination)
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.largeMeshBuffers.size, bufferObject.largeMeshBuffers, 0)

        for (destination in bufferObject.largeMeshBuffers)
        {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, destination)
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // Every large mesh buffer has already been bound as an array buffer; indices 1028 to 4111
        // are also bound as element buffers, so this array needs at least 4112 entries.
        for (index in 1028..<4112)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                bufferObject.largeMeshBuffers[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.routeTexCoordBuffers.size, bufferObject.routeTexCoordBuffers, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferObject.routeTexCoordBuffers[0])
        // Rewinding to position 0 makes glBufferData read the vertex data from its start. The size
        // is capacity times 4 bytes per float, so 512 floats upload 2048 bytes; a null buffer
        // gives a size of 4 bytes.
        this.vertexBuffer?.position(0)

        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            (this.vertexBuffer?.capacity() ?: 1) * 4,
            this.vertexBuffer, GLES20.GL_STATIC_DRAW
        )

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.routeAuxBuffers.size, bufferObject.routeAuxBuffers, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferObject.routeAuxBuffers[0])
        // Rewound like vertexBuffer before its upload into the first auxiliary route buffer.
        this.tileTextureCacheGroup?.position(0)

        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER, this.tileTextureCacheGroup?.capacity() ?: 4,
            this.tileTextureCacheGroup,
            GLES20.GL_STATIC_DRAW
        )

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // Only the first texture coordinate buffer receives data here; the other 255 are created
        // empty.
        for (index in 1..<256)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.routeTexCoordBuffers[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.secondaryColorBuffers.size, bufferObject.secondaryColorBuffers, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferObject.secondaryColorBuffers[0])
        // The first secondary colour buffer gets the static colour data, sized at 4 bytes per
        // float in the same way as the vertex data.
        this.colorBuffer2?.position(0)

        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            (this.colorBuffer2?.capacity() ?: 1) * 4, this.colorBuffer2, GLES20.GL_STATIC_DRAW
        )

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        for (index in 1..<256)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER, bufferObject.secondaryColorBuffers[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        // Indices 0 to 2559 are bound as array buffers, so tOper needs at least 2560 entries; the
        // loop after that binds indices from 512 to the end as element buffers.
        GLES20.glGenBuffers(bufferObject.tOper.size, bufferObject.tOper, 0)

        for (index in 0..<2560)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER, bufferObject.tOper[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        for (index in 512..<bufferObject.tOper.size)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                bufferObject.tOper[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.tilePool.size, bufferObject.tilePool, 0)

        for (index in 0..<8)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER, bufferObject.tilePool[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.arrowNormals.size, bufferObject.arrowNormals, 0)

        for (index in 0..<512)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER, bufferObject.arrowNormals[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.descriptorSetLayouts.size, bufferObject.descriptorSetLayouts, 0)

        for (index in 0..<64)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.descriptorSetLayouts[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.streamBuffers.size, bufferObject.streamBuffers, 0)
        // Only the first stream buffer is bound, so the others remain reserved names without
        // objects until some other code binds them.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferObject.streamBuffers[0])

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.buildingFaceBuffers.size, bufferObject.buildingFaceBuffers, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferObject.buildingFaceBuffers[0])

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.trafficTextures.size, bufferObject.trafficTextures, 0)

        for (index in 0..<4)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER, bufferObject.trafficTextures[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.cloudBufferList.size, bufferObject.cloudBufferList, 0)

        for (index in 0..<4)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.cloudBufferList[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.geometryBufferList.size, bufferObject.geometryBufferList, 0)

        for (index in 0..<256)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.geometryBufferList[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.lines.size, bufferObject.lines, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferObject.lines[0])
        // The first line buffer gets the colour data from colorBuffer, at 4 bytes per float.
        this.colorBuffer?.position(0)

        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            (this.colorBuffer?.capacity() ?: 1) * 4,
            this.colorBuffer, GLES20.GL_STATIC_DRAW
        )

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // Geometry buffers from index 256 onward serve as index buffers, matching the 256 vertex
        // buffers bound just above.
        for (index in 256..<bufferObject.geometryBufferList.size)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferObject.geometryBufferList[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glGenBuffers(bufferObject.name.size, bufferObject.name, 0)

        for (index in 0..<256)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ARRAY_BUFFER,
                bufferObject.name[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // Same split as the geometry group: 256 vertex buffers, and every remaining name becomes
        // an index buffer.
        for (index in 256..<bufferObject.name.size)
        {
            GLES20.glBindBuffer(
                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                bufferObject.name[index]
            )
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    override fun setSuspended(isBusy: Boolean)
    {
        // Nothing is drawn without a render surface or with fewer than two view matrix bytes.
        if (this.renderSurface == null || this.viewMatrix2ByteBuffer.size <= 1)
        {
            return
        }

        // runBlocking holds the GL thread until fetchFlaggedList returns, so a slow fetch delays
        // this frame.
        val flaggedList: List<*> = runBlocking()
        { fetchFlaggedList(routeController, isBusy) }

        // The route is skipped when it has no flagged entries or no vertices for this busy state.
        if (flaggedList.isEmpty() || routeController.getVertices(isBusy) == null)
        {
            return
        }

        val routeLayer: RouteLayer = routeController
        // Only the arrow bitmap's state is checked. Once it is recycled, later frames skip this
        // block, so the five route bitmaps are marked and recycled only once.
        if (!routeLayer.arrowBitmap.bitmap.isRecycled())
        {
            routeLayer.arrowBitmap.setRecycleOnEvict(true)
            routeLayer.tailBitmap.setRecycleOnEvict(true)
            routeLayer.tailOnlyBitmap.setRecycleOnEvict(true)
            routeLayer.tailShadowBitmap.setRecycleOnEvict(true)
            routeLayer.arrowShadowBitmap.setRecycleOnEvict(true)

            routeLayer.arrowBitmap.bitmap.recycle()
            routeLayer.tailBitmap.bitmap.recycle()
            routeLayer.tailOnlyBitmap.bitmap.recycle()
            routeLayer.tailShadowBitmap.bitmap.recycle()
            routeLayer.arrowShadowBitmap.bitmap.recycle()
        }


        // Texture coordinates come from the first route texture coordinate buffer, uploaded in
        // flushRenderQueue, as two tightly packed floats per vertex starting at byte 0.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.frameClock.routeTexCoordBuffers[0])
        GLES20.glVertexAttribPointer(this.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, 0)
        GLES20.glEnableVertexAttribArray(this.texCoordAttrib)
        // Depth testing is on only while the route and arrow are drawn and is switched off again
        // at the end of this method.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)

        // Each width in the first pair from getRouteLineWidths is multiplied by scale and
        // baseScale; with a first value of 10, scale 2 and baseScale 1.5, glWidth is 30.
        val scaledWidths =
            ((this.getRouteLineWidths(isBusy).first().first * this.scale) * this.baseScale) to ((this.getRouteLineWidths(isBusy)
                .first().second
                    * this.scale) * this.baseScale)

        val glWidth = scaledWidths.first
        val widthValue = scaledWidths.second
        val arrowWidth = this.lineWidth
        val arrowHeight = glWidth
        // The arrow length is 70 percent of the scaled width, so a width of 30 gives 21.
        val arrowLength = arrowHeight * 0.7f
        // The line width is divided by 3, clamped to at least 1 and then scaled; a line width of
        // 12 gives 4 times 2.5, which is 10, while a width of 2 clamps to 1 and gives 2.5.
        val tailWidth = max(1f, arrowWidth / 3f) * 2.5f
        // Computed like tailWidth with a factor of 2.51, so a line width of 12 gives 10.04.
        val tailRadius = max(1f, this.lineWidth / 3f) * 2.51f


        // The route body is drawn before the arrow head, so the arrow is blended over the line.
        this.drawRouteLayer(
            isBusy,
            routeLayer.useNewShader,
            arrowHeight,
            arrowHeight,
            widthValue,
            tailWidth,
        )
        this.drawArrowHead(
            isBusy,
            arrowLength,
            tailRadius,
        )


        // These uniforms go back to 0 and the two attribute arrays are disabled so that later
        // draws with this program do not inherit the route's texture and vertex type state.
        GLES20.glUniform1i(arrowEnabledUniformLocation, 0)
        GLES20.glUniform1i(modeUniform, 0)
        GLES20.glUniform1i(textureSlotUniform, 0)
        GLES20.glDisableVertexAttribArray(this.texCoordAttrib)
        GLES20.glDisableVertexAttribArray(this.currentStageId)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    }

    override fun updateProjection2(isBusy: Boolean)
    {
        // The base class recomputes modelMatrix first; it is then sent to the shader's
        // "Projection" uniform.
        super.updateProjection2(isBusy)

        val matrix = this.modelMatrix
        // glUniformMatrix4fv reads 16 floats from offset 0, so a shorter array is skipped instead
        // of uploaded.
        if (matrix.size < 16)
        {
            return
        }

        try
        {
            // Any exception from the upload is swallowed, so a failed call leaves the previous
            // matrix in the shader.
            GLES20.glUniformMatrix4fv(this.projectionHandle, 1, false, matrix, 0)
        }
        catch (_: Exception)
        {
        }
    }

    override fun updateViewMatrices()
    {
        // After the base update, viewMatrix2 goes to the "Camera" uniform under the same 16-float
        // guard.
        super.updateViewMatrices()

        val matrix = this.viewMatrix2
        if (matrix.size < 16)
        {
            return
        }

        try
        {
            GLES20.glUniformMatrix4fv(this.cameraHandle, 1, false, matrix, 0)
        }
        catch (_: Exception)
        {
        }
    }

    override fun onSurfaceChanged(gl10: GL10, w: Int, h: Int)
    {
        // The viewport always covers the whole new surface, even when the matrix update below is
        // skipped.
        GLES20.glViewport(0, 0, w, h)

        val matrix = this.viewMatrix
        if (matrix.size < 16)
        {
            // Returning here also skips onViewportChanged, so the Ortho uniform keeps its old
            // value.
            return
        }
        super.onViewportChanged()

        // viewMatrix is read again after onViewportChanged so that the uploaded matrix is the one
        // present after that call.
        val orthoMatrix = this.viewMatrix
        if (orthoMatrix.size >= 16)
        {
            GLES20.glUniformMatrix4fv(this.orthoHandle, 1, false, orthoMatrix, 0)
        }
    }

    override fun onSurfaceCreated(gl10: GL10, eglConfig: EGLConfig)
    {
        // ===============================================================
        // =================== Compile and link shader ===================
        // ===============================================================
        val vertexShaderSource = readRawText(R.raw.kn_vertex_shader)
        // A null from readRawText makes the !! below throw before any GL program state is touched.
        val fragmentShaderSource = readRawText(R.raw.kn_fragment_shader)

        val vertexShader = ShaderCompiler.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource!!)
        val fragmentShader = ShaderCompiler.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource!!)
        val program = ShaderCompiler.linkProgram(vertexShader, fragmentShader)

        // Save ShaderProgram
        this.routeShader = program
        // A program id of 0 means linking failed; returning here leaves every location field at
        // its previous value and skips buffer creation.
        if (this.routeShader == 0)
        {
            return
        }

        ShaderCompiler.validateProgram(this.routeShader)

        // The program must be current before the glUniform calls below, because glUniform writes
        // into the program in use.
        GLES20.glUseProgram(this.routeShader)
        GLES20.glEnable(GLES20.GL_CULL_FACE)
        GLES20.glCullFace(GLES20.GL_BACK)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Standard alpha blending weights each fragment by its source alpha over the existing
        // colour.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Get a handle of attribute variable in the shader program.
        this.positionAttribute = GLES20.glGetAttribLocation(this.routeShader, "Position")
        this.trafficGapVectorAttrib = GLES20.glGetAttribLocation(this.routeShader, "TrafficGapVector")
        this.currentStageId = GLES20.glGetAttribLocation(this.routeShader, "TrafficWidthVector")
        this.layerBuffer = GLES20.glGetAttribLocation(this.routeShader, "SourceColor")
        this.texCoordAttrib = GLES20.glGetAttribLocation(this.routeShader, "TexCoordIn")
        this.widthAttribLocation = GLES20.glGetAttribLocation(this.routeShader, "ScaleColor")

        // Position is the only attribute array enabled for the lifetime of the surface.
        GLES20.glEnableVertexAttribArray(this.positionAttribute)
        GLES20.glDisableVertexAttribArray(this.widthAttribLocation)

        // Get a handle of uniform variable in the shader program.
        this.orthoHandle = GLES20.glGetUniformLocation(this.routeShader, "Ortho")
        this.projectionHandle = GLES20.glGetUniformLocation(this.routeShader, "Projection")
        this.cameraHandle = GLES20.glGetUniformLocation(this.routeShader, "Camera")
        this.displayMode = GLES20.glGetUniformLocation(this.routeShader, "Model")
        this.alphaUniformLocation = GLES20.glGetUniformLocation(this.routeShader, "ScaleAlpha")
        this.trafficGapHandle = GLES20.glGetUniformLocation(this.routeShader, "TrafficGap")
        this.dashOffsetUniform = GLES20.glGetUniformLocation(this.routeShader, "TrafficWidth")
        this.buildingScaleUniform = GLES20.glGetUniformLocation(this.routeShader, "BuildingDegree")
        this.useTextureUniform = GLES20.glGetUniformLocation(this.routeShader, "UseScaleColor")
        GLES20.glGetUniformLocation(this.routeShader, "RemoveRouteLineAlpha")
        this.modeUniform = GLES20.glGetUniformLocation(this.routeShader, "VertexType")
        GLES20.glGetUniformLocation(this.routeShader, "FragmentType")
        this.colorUniform = GLES20.glGetUniformLocation(this.routeShader, "TexChannelColor")
        this.borderWidthUniform = GLES20.glGetUniformLocation(this.routeShader, "RgArrowHeight")
        this.textureHandle = GLES20.glGetUniformLocation(this.routeShader, "Texture")
        this.arrowEnabledUniformLocation = GLES20.glGetUniformLocation(this.routeShader, "UseTexture")
        this.textureSlotUniform = GLES20.glGetUniformLocation(this.routeShader, "UseTexture")
        // drawMode holds the location of the "Time" uniform.
        this.drawMode = GLES20.glGetUniformLocation(this.routeShader, "Time")

        // Two floats take 8 bytes, enough for the minimum and maximum that
        // GL_ALIASED_LINE_WIDTH_RANGE writes.
        val oglVersionBuffer: FloatBuffer = ByteBuffer.allocateDirect(8)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()

        // Supported line width range: minimum at index 0, maximum at index 1.
        GLES20.glGetFloatv(GLES20.GL_ALIASED_LINE_WIDTH_RANGE, oglVersionBuffer)
        this.minLineWidth = oglVersionBuffer.get(0)
        this.maxLineWidth = oglVersionBuffer.get(1)

        // Default state: no scale colour, full alpha, texture unit 0 bound to the "Texture"
        // sampler, and texturing and vertex type both off.
        GLES20.glUniform1i(this.useTextureUniform, 0)
        GLES20.glUniform1f(this.alphaUniformLocation, 1.0f)
        GLES20.glVertexAttrib1f(this.widthAttribLocation, 1.0f)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glUniform1i(this.textureHandle, 0)
        GLES20.glUniform1i(this.arrowEnabledUniformLocation, 0)
        GLES20.glUniform1i(this.modeUniform, 0)

        // Buffer creation runs last, after the program is current, and any exception from it is
        // swallowed so surface creation still completes.
        try
        {
            this.flushRenderQueue()
        }
        catch (_: Exception)
        {
        }
    }
}
