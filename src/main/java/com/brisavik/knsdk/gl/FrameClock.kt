/*
 * The renderer's frame clock and render config: times each frame from start() and counts the
 * frames, and holds the GL buffer-name arrays that flushRenderQueue generates, the BufferCaches
 * hand out slots of, and prepareRoute deletes. The mesh arrays hold vertex names first and index
 * names after them, as many as the BufferCache that fills them has slots (e.g. 1028 + 2056).
 * Several callers reach one array under two names; both names are kept.
 */
package com.brisavik.knsdk.gl

import android.opengl.GLES20
import android.os.SystemClock

class FrameClock {

    private var startedAt = 0L
    private var frames = 0

    /** Starts timing a new frame. */
    fun start() {
        startedAt = SystemClock.elapsedRealtime()
        frames++
    }

    /** Milliseconds since the last start(). */
    fun elapsedMillis(): Long = SystemClock.elapsedRealtime() - startedAt

    /** How many frames were started since the clock was made or disposed. */
    fun frameCount(): Int = frames

    /** Wall-clock milliseconds the last frame took from its start to the end of its drawing. */
    var lastFrameMillis: Long = 0L
        private set

    fun record(millis: Long) {
        lastFrameMillis = millis
    }

    fun dispose() {
        startedAt = 0L
        frames = 0
    }

    /** Leaves no array or element buffer bound, so the next upload binds its own. */
    fun unbind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    fun resetDrawState() = unbind()

    /** carLayer's meshes: 1028 vertex and 2056 index names. */
    @JvmField val primaryMeshBuffers = IntArray(3084)
    val lineBuffersA: IntArray get() = primaryMeshBuffers
    val polygonBufferIds: IntArray get() = primaryMeshBuffers

    /** labelTexture's vertex names. */
    @JvmField val primaryAttributeBuffers = IntArray(1028)
    val pointBuffers: IntArray get() = primaryAttributeBuffers
    val lineBufferIds: IntArray get() = primaryAttributeBuffers

    /** carShadowTexture's meshes: 1028 vertex and 2056 index names. */
    @JvmField val secondaryMeshBuffers = IntArray(3084)
    val lineBuffersB: IntArray get() = secondaryMeshBuffers
    val polygonHandles: IntArray get() = secondaryMeshBuffers

    /** iconShader's vertex names. */
    @JvmField val secondaryAttributeBuffers = IntArray(1028)
    val arrowBuffers: IntArray get() = secondaryAttributeBuffers
    val lineHandles: IntArray get() = secondaryAttributeBuffers

    /** carShader's meshes: 1028 vertex and 4112 index names. */
    @JvmField val largeMeshBuffers = IntArray(5140)
    val textBuffersA: IntArray get() = largeMeshBuffers

    @JvmField val routeTexCoordBuffers = IntArray(1)
    @JvmField val routeAuxBuffers = IntArray(256)
    @JvmField val secondaryColorBuffers = IntArray(256)
    @JvmField val tOper = IntArray(2560)
    @JvmField val tilePool = IntArray(8)
    @JvmField val arrowNormals = IntArray(512)
    @JvmField val descriptorSetLayouts = IntArray(64)
    @JvmField val streamBuffers = IntArray(1)
    @JvmField val buildingFaceBuffers = IntArray(1)
    @JvmField val trafficTextures = IntArray(4)
    @JvmField val cloudBufferList = IntArray(4)
    @JvmField val geometryBufferList = IntArray(512)
    @JvmField val lines = IntArray(1)
    @JvmField val name = IntArray(512)
    @JvmField val buffers = IntArray(1)

    @JvmField val textBuffersB = IntArray(512)
    @JvmField val glyphBuffers = IntArray(256)
    @JvmField val glyphBuffersB = IntArray(512)
    @JvmField val fillBuffers = IntArray(256)
    @JvmField val dashBuffers = IntArray(256)
    @JvmField val indoorPairBuffers = IntArray(256)
    @JvmField val strokeBuffers = IntArray(256)
    @JvmField val labelBuffers = IntArray(256)
    @JvmField val circleBuffers = IntArray(256)
    @JvmField val carBuffers = IntArray(256)
    @JvmField val shadowBuffers = IntArray(256)
    @JvmField val iconBuffers = IntArray(256)

    /** MapLayerRenderer's buffer handles: tile vertices, indices, labels, one stream, traffic, others. */
    @JvmField val vertexHandles = IntArray(2560)
    @JvmField val indexHandles = IntArray(8)
    @JvmField val labelHandles = IntArray(3)
    @JvmField val k = IntArray(1)
    @JvmField val trafficHandles = IntArray(256)
    @JvmField val otherHandles = IntArray(256)

    // Buffer-name pools of the layer renderer's marker, symbol, route and canvas passes.
    @JvmField val baseBufferIds = IntArray(1)
    @JvmField val quadBufferIds = IntArray(1)
    @JvmField val objectBufferIds = IntArray(256)
    @JvmField val symbolBufferIds = IntArray(256)
    @JvmField val routeBufferIds = IntArray(256)
    @JvmField val canvasBufferIds = IntArray(256)
    private val targetAddresses = IntArray(256)
    private val targetAddressesAlt = IntArray(256)
    private val indexArray = IntArray(256)
    private val vertexBuffer = IntArray(256)
    private val indexedVertices = IntArray(256)
    @JvmField val indexBuffer = IntArray(256)
    @JvmField val subBusy = IntArray(256)
    @JvmField val tailOnlyBitmap = IntArray(256)
    @JvmField val subTarget = IntArray(1)
    @JvmField val tailShadowBitmap = IntArray(1)
    @JvmField val indoorRangeMap = IntArray(2)

    /** Quads of the symbol pass, built on the GL thread and uploaded in one go. */
    private val symbols = VertexBuilder()

    fun getTargetAddresses(): IntArray = targetAddresses

    fun getTargetAddressesAlt(): IntArray = targetAddressesAlt

    fun getIndexArray(): IntArray = indexArray

    fun getVertexBuffer(): IntArray = vertexBuffer

    fun fetchIndexedVertices(): IntArray = indexedVertices

    fun symbolBuilder(): VertexBuilder? = symbols

    fun vertexData(): FloatArray = symbols.vertexData()

    fun vertexCount(): Int = symbols.vertexCount()
}
