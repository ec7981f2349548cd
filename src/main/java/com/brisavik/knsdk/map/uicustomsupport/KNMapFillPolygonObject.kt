/*
 * Builds a filled polygon mesh for the map. The outline positions, and optionally holes, are
 * triangulated by KNPolyTriangulation into a KNPolygonSpecifiedArea. Its vertices and triangle
 * indices are handed to the base KNGeometryObject together with the parsed fill colour. Alongside
 * the fill, lineIndexBuffer holds pairs of vertex indices that trace the outline as a closed loop
 * and then link the hole points. Construction copies the positions, triangulates, and computes
 * cumulative distances along the vertex buffer. addHole triangulates again with holes and
 * recomputes distances, while rebuild and updateInfo triangulate the outline alone.
 */
package com.brisavik.knsdk.map.uicustomsupport

import com.brisavik.knsdk.actor.ColorParser
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.uicustomsupport.base.FillStyleInfo
import com.brisavik.knsdk.map.uicustomsupport.base.KNGeometryObject
import com.brisavik.knsdk.map.uicustomsupport.utils.KNPolyTriangulation
import com.brisavik.knsdk.map.uicustomsupport.utils.KNPolygonForTriangulation
import com.brisavik.knsdk.map.uicustomsupport.utils.KNPolygonSpecifiedArea
import kotlin.math.sqrt

/**
 * @brief 폴리곤으로 면을 그리는 GeometryObject
 */
class KNMapFillPolygonObject private constructor(
    private val styleInfo: FillStyleInfo,
    private var positions: List<FloatPoint>,
    objectId: Int
) : KNGeometryObject(styleInfo) {

    /**
     * Copy of the constructor positions; triangulate matches these against the triangulated
     * vertices to find the outline's line indices.
     */
    private val initialPositions = arrayListOf<FloatPoint>()

    private val holePositions = arrayListOf<List<FloatPoint>>()

    /**
     * Copies of the holes passed to addHole; triangulate reads them to add the hole edges to
     * lineIndexBuffer.
     */
    private var holes = arrayListOf<List<FloatPoint>>()

    private var triangulation = KNPolygonSpecifiedArea()

    private var lastPointSum: FloatPoint? = null

    private var vertexArray = FloatArray(positions.size * 2)
    /**
     * Stores two vertex indices per edge. It is sized here from the outline only, and every
     * triangulate call allocates it again.
     */
    internal var lineIndexBuffer = IntArray(positions.size)
        private set

    init {
        for (position in positions) {
            initialPositions.add(FloatPoint(position.x, position.y))
        }
        // Order matters here: rebuild needs positions and initialPositions already filled, and
        // computeDistances reads the vertex buffer that rebuild produces.
        id = objectId
        rebuild()
        computeDistances()
    }

    override fun computeDistances() {
        // Skipped when there are fewer than two positions or no vertex buffer, leaving
        // accumulatedDistances unchanged.
        if (positions.size < 2 || triangulation.verticeBuffer == null) { return }
        accumulatedDistances = FloatArray(triangulation.verticeBuffer!!.size / 2)
        accumulatedDistances[0] = 0.0f
        // The buffer stores x,y pairs, so i walks the x coordinates from the second vertex on.
        // Entry i/2 is the running length: vertices (0,0), (3,4) and (3,10) give 0, 5 and 11.
        val progression = 2..(triangulation.verticeBuffer!!.size - 1) step 2
        for (i in progression) {
            // 이전 정점까지의 누적 거리에 두 정점 사이의 거리를 더한다.
            val dx = triangulation.verticeBuffer!![i] - triangulation.verticeBuffer!![i - 2]
            val dy = triangulation.verticeBuffer!![i + 1] - triangulation.verticeBuffer!![i - 1]
            accumulatedDistances[i / 2] =
                accumulatedDistances[i / 2 - 1] + sqrt((dy * dy + dx * dx).toDouble()).toFloat()
        }
    }

    /**
     * @brief 폴리곤에 구멍을 추가한다.
     * @param holePosition [][FloatPoint]
     */
    fun addHole(holePosition: List<List<FloatPoint>>) {
        val newHoles = arrayListOf<List<FloatPoint>>()
        for (position in holePosition) {
            val tempFloatPoint = arrayListOf<FloatPoint>()
            for (f in position) {
                tempFloatPoint.add(FloatPoint(f.x, f.y))
            }
            newHoles.add(tempFloatPoint)
        }
        // The stored copies replace any earlier holes rather than adding to them, so each call
        // sets the whole hole list.
        holes = newHoles
        triangulate(holePosition)
        computeDistances()
    }

    /**
     * @brief 포지션에 맞게 mesh를 다시 그리도록 한다.
     */
    fun rebuild() {
        triangulate(null)
    }

    /**
     * fillColorComponents is set by triangulate once a triangulation succeeds.
     */
    fun getPolygonFillColor() = fillColorComponents
    fun getTriangulationSize() = triangulationBuffer.size

    /*
     * 1. Override Methods
     */
    override fun updateInfo() {
        triangulate(null)
    }

    /*
     * 2. Private Methods
     */
    /**
     * @brief 다각형 계산 수행
     */
    private fun triangulate(holePosition: List<List<FloatPoint>>?) {
        var currentPoints: FloatPoint = FloatPoint(0f, 0f)
        // x counts float slots and y counts points across the outline and the holes.
        // lineIndexBuffer gets two slots per point plus two more.
        var x = positions.size * 2
        var y = positions.size
        if (holePosition != null) {
            for (position in holePosition) {
                y += position.size
                x += position.size * 2
            }
        }
        vertexArray = FloatArray(x)
        lineIndexBuffer = IntArray((2 * y) + 2)

        var i = 0
        for (position in positions) {
            // Sums the outline points. The next check returns early when this sum equals
            // lastPointSum, which starts unset.
            currentPoints = currentPoints.plus(position)
            vertexArray[i++] = position.x
            vertexArray[i++] = position.y
        }
        val previousSum = lastPointSum
        if (previousSum != null && previousSum.x == currentPoints.x && previousSum.y == currentPoints.y) { return }
        if (holePosition != null) {
            val lines = arrayListOf<KNPolygonForTriangulation>()
            lines.add(KNPolygonForTriangulation(positions))
            for (position in holePosition) {
                holePositions.add(position)
                for (p in position) {
                    vertexArray[i++] = p.x
                    vertexArray[i++] = p.y
                }
                val hole = KNPolygonForTriangulation(position, isHole = true)
                lines.add(hole)
            }
            triangulation = KNPolygonSpecifiedArea()
            // On failure the method returns before setVertexArrayWithIndices, so the base class
            // mesh is not replaced.
            if (!KNPolyTriangulation.triangulateEC(lines, triangulation)) { return }
        } else {
            triangulation = KNPolygonSpecifiedArea()
            val positionLines = KNPolygonForTriangulation(positions)
            if (!KNPolyTriangulation.triangulateECSingle(positionLines, triangulation)) { return }
        }
        triangulation.triangles
        val tempColor = ColorParser.parseColor(styleInfo.fillColor)
        // A four-component colour has its first component moved to the end. Three components get
        // alpha 1.0, and any other size yields a one-element array.
        fillColorComponents = if (tempColor.size > 3) { floatArrayOf(tempColor[1], tempColor[2], tempColor[3], tempColor[0]) } else if (tempColor.size == 3) { floatArrayOf(tempColor[0], tempColor[1], tempColor[2], 1.0f) } else { FloatArray(1) }
        setVertexArrayWithIndices(triangulation.verticeBuffer!!, triangulation.indecies)

        val lineArrayIndicies = arrayListOf<Int>()
        var num = 0
        for (position in initialPositions) {
            val p = num
            // Finds the triangulated vertex with the same coordinates, and the last match wins.
            // With no match, the point's own position in the outline is used as its index.
            for (i5 in 0..(triangulation.verticeBuffer!!.size - 1) step 2) {
                if (position.x == triangulation.verticeBuffer!![i5] &&
                    position.y == triangulation.verticeBuffer!![i5 + 1]
                ) {
                    num = i5 / 2
                }
            }
            lineArrayIndicies.add(num)
            num = p + 1
        }
        val numberOfBorderPointsOfNormalPolygon = lineArrayIndicies.size
        var currentIndex = 0
        // Writes edge k as (index k, index k+1) and closes the loop at the last point: outline
        // indices a, b, c give a-b, b-c, c-a.
        for (index in lineArrayIndicies) {
                val lastIndex = currentIndex++
                if (currentIndex <= (lineArrayIndicies.size - 1)) {
                    lineIndexBuffer[(lastIndex * 2)] = index
                    lineIndexBuffer[(lastIndex * 2) + 1] = lineArrayIndicies[currentIndex]
                } else {
                    lineIndexBuffer[(lastIndex * 2)] = index
                    lineIndexBuffer[(lastIndex * 2) + 1] = lineArrayIndicies[0]
                }
        }
        currentIndex = 0
        // Hole vertex indices are appended after the outline's and found the same way. num
        // restarts at 0 for each hole, so an unmatched hole point falls back to its position
        // within that hole.
        for (hole in holes) {
            num = 0
            for (position in hole) {
                val p = num
                for (i5 in 0..(triangulation.verticeBuffer!!.size - 1) step 2) {
                    if (position.x == triangulation.verticeBuffer!![i5] &&
                        position.y == triangulation.verticeBuffer!![i5 + 1]
                    ) {
                        num = i5 / 2
                    }
                }
                lineArrayIndicies.add(num)
                num = p + 1
            }
        }

        // For Hole
        if (holePosition != null) {
            // currentIndex was reset to 0, so lastIndex equals the list position. Outline entries
            // are skipped, and each later entry links to the next one. The last entry of each hole
            // links back to that hole's first point.
            var holeStart = numberOfBorderPointsOfNormalPolygon
            var holeNo = 0
            for (index in lineArrayIndicies) {
                val lastIndex = currentIndex++
                if (numberOfBorderPointsOfNormalPolygon <= lastIndex) {
                    while (holes[holeNo].isEmpty()) { holeNo++ }
                    val holeEnd = holeStart + holes[holeNo].size - 1
                    if (lastIndex < holeEnd) {
                        lineIndexBuffer[(lastIndex * 2)] = index
                        lineIndexBuffer[(lastIndex * 2) + 1] = lineArrayIndicies[currentIndex]
                    } else {
                        lineIndexBuffer[(lastIndex * 2)] = index
                        lineIndexBuffer[(lastIndex * 2) + 1] = lineArrayIndicies[holeStart]
                        holeStart = lastIndex + 1
                        holeNo++
                    }
                }
            }
        }
    }


    /*
     * 3. Creator
     */
    companion object Creator {
        /**
         * @brief [KNMapFillPolygonObject] 객체를 생성하는 함수
         */
        fun initKNMapFillPolygonObject(fillStyleInfo: FillStyleInfo, positions: List<FloatPoint>, id: Int): KNMapFillPolygonObject {
            return KNMapFillPolygonObject(fillStyleInfo, positions, id)
        }
    }
}
